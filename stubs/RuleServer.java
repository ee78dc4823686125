/*
 * A plain stand-in for the rule server that TorneNex_2 talks to, not the real rule engine: it
 * answers the line protocol from the rule and profile files and the values it is given.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RuleServer implements Runnable{
	
	private final Socket socket;
	
	// 持有的语句，按文件顺序
	private final List<String> statements = new ArrayList<>();
	
	private final Properties attributes = new Properties();
	
	public RuleServer(Socket socket){
		this.socket = socket;
	}
	
	public static void main(String[] args) throws IOException{
		serve(new ServerSocket(Integer.parseInt(args[0])));
	}
	
	// 每个连接一个线程，直到server关闭
	public static void serve(ServerSocket server){
		try {
			while(true){
				new Thread(new RuleServer(server.accept())).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void run(){
		try (Socket s = socket){
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(),true);
			System.out.println("connected: "+in.readLine());
			String line;
			while((line = in.readLine()) != null && !line.equals("CLOSE")){
				int i = line.indexOf("--");
				out.println(answer(i<0 ? line : line.substring(0,i),i<0 ? "" : line.substring(i+2)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String answer(String command,String arg){
		switch(command){
		case "Compile":
		case "AppendRules":
			List<String> read = read(arg);
			if (read == null){
				return "STATUS--FALSE";
			}
			if (command.equals("Compile")){
				statements.clear();
			}
			statements.addAll(read);
			return "STATUS--TRUE";
		case "LoadProfile":
			try (BufferedReader reader = Files.newBufferedReader(Paths.get(arg))){
				attributes.load(reader);
				return "STATUS--TRUE";
			} catch (IOException e) {
				return "STATUS--FALSE";
			}
		case "SetAttribute":
			int comma = arg.indexOf(',');
			attributes.setProperty(arg.substring(0,comma),arg.substring(comma+1));
			return "STATUS--TRUE";
		case "Evaluate":
			List<String> results = new ArrayList<>();
			for(String rule : find("rule",arg)){
				String[] p = rule.split("\\s+",4);
				String[] condition = p[2].split("=",2);
				if (condition[1].equals(attributes.getProperty(condition[0]))){
					results.add(p[3]);
				}
			}
			return find("component",arg).isEmpty() ? "NULL" : quoted(results,",");
		case "GetStereotypes":
		case "GetComponents":
			List<String> ids = new ArrayList<>();
			for(String statement : find(command.equals("GetComponents") ? "component" : "stereotype",null)){
				ids.add(statement.split("\\s+")[1]);
			}
			return quoted(ids,",");
		case "GetStereotypeDefinition":
			List<String> stereotype = find("stereotype",arg);
			return stereotype.isEmpty() ? "NULL" : stereotype.get(0).split("\\s+",3)[2];
		case "GetComponentDefinition":
			List<String> definition = find("component",arg);
			if (definition.isEmpty()){
				return "NULL";
			}
			definition.addAll(find("rule",arg));
			return "[\n"+quoted(definition,",\n")+"\n]\nSTATUS--TRUE";
		default:
			return "STATUS--FALSE";
		}
	}
	
	// 规则文件的语句；不可读或有非语句行时null
	private static List<String> read(String file){
		List<String> read = new ArrayList<>();
		try {
			for(String line : Files.readAllLines(Paths.get(file))){
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")){
					continue;
				}
				String[] p = line.split("\\s+",4);
				if (!(p[0].equals("stereotype") && p.length > 2 || p[0].equals("component") && p.length == 3
						|| p[0].equals("rule") && p.length == 4 && p[2].indexOf('=') > 0)){
					return null;
				}
				read.add(line);
			}
		} catch (IOException e) {
			return null;
		}
		return read;
	}
	
	// 该类型的语句；id为null时取全部
	private List<String> find(String kind,String id){
		List<String> found = new ArrayList<>();
		for(String statement : statements){
			String[] p = statement.split("\\s+");
			if (p[0].equals(kind) && (id == null || p[1].equals(id))){
				found.add(statement);
			}
		}
		return found;
	}
	
	// 每项加双引号并以sep连接；为空时"NULL"
	private static String quoted(List<String> items,String sep){
		if (items.isEmpty()){
			return "NULL";
		}
		return "\""+String.join("\""+sep+"\"",items)+"\"";
	}
}
