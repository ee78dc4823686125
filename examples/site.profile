vlan=on
role=edge
