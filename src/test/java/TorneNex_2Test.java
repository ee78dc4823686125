/*
 * Checks each TorneNex_2 call against the RuleServer from stubs, which is started once for the
 * whole class on a free port and runs on a background thread. Before each test a fresh client
 * connects and a five-statement rule file is written to a temporary folder; most tests then
 * Compile it and assert the returned booleans and strings. The server handles each accepted socket
 * with a new RuleServer instance, so rules and attributes never carry over between tests. One test
 * swaps System.out to catch the server's print, and another reads the client's private socket
 * field by reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import TorneNex.Impl.TorneNex_2;

public class TorneNex_2Test{
	
	private static ServerSocket server;
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private final TorneNex_2 client = new TorneNex_2();
	
	private String rules;
	
	@BeforeClass
	public static void startServer() throws IOException{
		// Port 0 lets the system pick a free port, which the tests read back through getLocalPort.
		server = new ServerSocket(0);
		// serve blocks in an accept loop, so it runs on its own thread.
		new Thread(() -> RuleServer.serve(server)).start();
	}
	
	@Before
	public void connect() throws IOException{
		// The double space in the Switch definition is kept in GetStereotypeDefinition's result,
		// Router is never declared as a stereotype, and r1 has no rules.
		rules = file("network.rules","stereotype Switch layer-2  device","component sw1 Switch",
				"rule sw1 vlan=on trunk","rule sw1 role=core core switch","component r1 Router");
		assertTrue(client.connect("Tester","localhost",server.getLocalPort()));
	}
	
	private String file(String name,String... lines) throws IOException{
		return Files.write(folder.getRoot().toPath().resolve(name),Arrays.asList(lines)).toString();
	}
	
	@Test
	public void connectSendsTheHostAppFirst() throws IOException{
		// The server runs in this JVM and prints the first line it reads, so stdout is captured to
		// see which name connect sent.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed,true));
		TorneNex_2 other = new TorneNex_2();
		other.connect("HostApp","localhost",server.getLocalPort());
		// The server prints the connect line before it answers the next request, so this round
		// trip makes the print happen before stdout is restored.
		other.SetAttribute("vlan","on");
		System.setOut(stdout);
		assertTrue(printed.toString().contains("connected: HostApp"));
		// This socket accepts the connection and closes it at once, so the following Compile must
		// report false.
		ServerSocket closed = new ServerSocket(0);
		other.connect("HostApp","localhost",closed.getLocalPort());
		closed.accept().close();
		assertFalse(other.Compile(rules));
		// Once this socket is closed its port refuses connections, so connect returns false.
		closed.close();
		assertFalse(new TorneNex_2().connect("HostApp","localhost",closed.getLocalPort()));
	}
	
	@Test
	public void compileReplacesTheRulesOnlyWhenTheFileCompiles() throws IOException{
		// sw0 is added first so the next Compile is seen to replace the held rules rather than add
		// to them.
		client.AppendRules(file("old.rules","component sw0 Switch"));
		assertTrue(client.Compile(rules));
		assertFalse(client.Compile(folder.getRoot()+"/missing.rules"));
		// The route line is not a known statement, so the whole file is rejected and sw2 never
		// appears.
		assertFalse(client.Compile(file("bad.rules","component sw2 Switch","route sw2 vlan=on trunk")));
		assertEquals("sw1,r1",client.GetComponents());
	}
	
	@Test
	public void appendRulesAddsToTheRulesHeld() throws IOException{
		client.Compile(rules);
		assertTrue(client.AppendRules(file("more.rules","component sw2 Switch")));
		assertEquals("sw1,r1,sw2",client.GetComponents());
	}
	
	@Test
	public void loadProfileSetsEachAttribute() throws IOException{
		client.Compile(rules);
		// The profile holds one key=value pair per line.
		assertTrue(client.LoadProfile(file("site.profile","vlan=on","role=core")));
		// Both rules for sw1 now hold, and their results come back in file order.
		assertEquals("trunk,core switch",client.Evaluate("sw1"));
		assertFalse(client.LoadProfile(folder.getRoot()+"/missing.profile"));
	}
	
	@Test
	public void evaluateReturnsTheResultsOfTheRulesThatHold(){
		client.Compile(rules);
		// With no attributes set, no rule holds and the empty result comes back as null.
		assertNull(client.Evaluate("sw1"));
		assertTrue(client.SetAttribute("role","core"));
		assertEquals("core switch",client.Evaluate("sw1"));
	}
	
	@Test
	public void stereotypesAndComponentsAreListedAsHeld(){
		assertNull(client.GetStereotypes());
		client.Compile(rules);
		assertEquals("Switch",client.GetStereotypes());
		assertEquals("layer-2  device",client.GetStereotypeDefinition("Switch"));
		assertNull(client.GetStereotypeDefinition("Router"));
	}
	
	@Test
	public void getComponentDefinitionReadsEveryLineOfTheReply(){
		client.Compile(rules);
		// The server's reply spans several lines; the expected string has no line breaks.
		assertEquals("[\"component sw1 Switch\",\"rule sw1 vlan=on trunk\",\"rule sw1 role=core core switch\"]",
				client.GetComponentDefinition("sw1"));
		// This call getting its own reply shows the multi-line reply above was read to its end.
		assertEquals("sw1,r1",client.GetComponents());
		assertNull(client.GetComponentDefinition("sw9"));
	}
	
	@Test
	public void closeConnectionClosesTheSocket() throws Exception{
		client.closeConnection();
		// socket is private and has no getter, so renaming the field breaks this test.
		Field socket = TorneNex_2.class.getDeclaredField("socket");
		socket.setAccessible(true);
		assertTrue(((Socket)socket.get(client)).isClosed());
	}
}
