/*
 * Calls each method of TorneNex_2 once against the rule server at HOST PORT and prints what it returns.
 */
import TorneNex.Impl.TorneNex_2;

/**
 * Runs one client session in a fixed order: connect, then Compile, AppendRules and LoadProfile to
 * fill the server, then Evaluate of sw1 on each side of SetAttribute, then the listing and
 * definition calls, and closeConnection last.
 */
public class Example{
	
	public static void main(String[] args){
		TorneNex_2 client = new TorneNex_2();
		// args[0] is the host and args[1] the port; a missing or non-numeric argument throws
		// before any connection is made.
		print("connect",client.connect("Example",args[0],Integer.parseInt(args[1])));
		print("Compile",client.Compile("examples/network.rules"));
		print("AppendRules",client.AppendRules("examples/more.rules"));
		print("LoadProfile",client.LoadProfile("examples/site.profile"));
		print("Evaluate",client.Evaluate("sw1"));
		print("SetAttribute",client.SetAttribute("role","core"));
		print("Evaluate",client.Evaluate("sw1"));
		print("GetStereotypes",client.GetStereotypes());
		print("GetStereotypeDefinition",client.GetStereotypeDefinition("Switch"));
		print("GetComponents",client.GetComponents());
		print("GetComponentDefinition",client.GetComponentDefinition("sw1"));
		client.closeConnection();
		// closeConnection returns nothing, so a fixed word is printed in place of a result.
		print("closeConnection","sent");
	}
	
	private static void print(String call,Object result){
		System.out.println(call+": "+result);
	}
}
