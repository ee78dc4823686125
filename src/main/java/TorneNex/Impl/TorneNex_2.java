/*
 * Client for a line-based text protocol over TCP. connect opens the socket, wraps it in a writer
 * and a reader, and first sends the host application name. Each synchronized request method then
 * writes one "Command--argument" line and reads its reply through readLine, so connect must
 * succeed before any request. Boolean commands read a STATUS reply; string queries map "NULL" to
 * null. A lost connection surfaces as an IOException, which the methods turn into false or null.
 */
package TorneNex.Impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class TorneNex_2{
	
	private final String statusTrue = "STATUS--TRUE";
	
	private final String statusFalse = "STATUS--FALSE";
	
	private Socket socket = null;
	
	private PrintWriter out = null;
	
	private BufferedReader in = null;
	
	public TorneNex_2(){
		
	}
	
	/**
	 * 连接服务器
	 * @param hostApp	连接后首先发送给服务器的主机应用名
	 * @param ip		服务器的地址
	 * @param port		端口号
	 * @return			返回true是成功
	 */
	public boolean connect(String hostApp,String ip,int port){
		try {
			// Reconnecting closes the previous socket first, so one instance holds at most one
			// connection.
			if (socket != null){
				socket.close();
			}
			socket = new Socket(ip,port);
			// Autoflush makes each println send its line at once, which the request methods need
			// before they block waiting for a reply.
			out = new PrintWriter(socket.getOutputStream(),true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The server receives the host application name before any command.
			out.println(hostApp);
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 对规则文件进行编译
	 * @param ruleFile	规则文件名字
	 * @return			服务器未返回失败则true
	 */
	public synchronized boolean Compile(String ruleFile){
		String response = null;
		try {
			out.println("Compile--"+ruleFile);
			response = readLine();
			// Any reply other than STATUS--FALSE, including unexpected text, counts as success.
			if (response.equals(statusFalse)){
				return false;
			}else{
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	

	/**
	 * 追加规则文件
	 * @param ruleFile	追加的规则文件名字
	 * @return			服务器未返回失败则true
	 */
	public synchronized boolean AppendRules(String ruleFile){
		String response = null;
		try {
			out.println("AppendRules--"+ruleFile);
			response = readLine();
			if (response.equals(statusFalse)){
				return false;
			}else{
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 载入配置文件
	 * @param profileFile	配置文件名字
	 * @return true 服务器未返回失败
	 */
	public synchronized boolean LoadProfile(String profileFile){
		String response = null;
		try {
			out.println("LoadProfile--"+profileFile);
			response = readLine();
			if (response.equals(statusFalse)){
				return false;
			}else{
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public synchronized boolean SetAttribute(String attribute,String value){
		String response = null;
		try {
			// The attribute and value travel as one comma-joined argument, e.g.
			// SetAttribute--color,red.
			out.println("SetAttribute--"+attribute+","+value);
			response = readLine();
			if (response.equals(statusFalse)){
				return false;
			}else{
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public synchronized String Evaluate(String component){
		String response = null;
		try {
			out.println("Evaluate--"+component);
			response = readLine();
			if (response.equals("NULL")){
				return null;
			}else{
				// Every double quote is stripped, e.g. the reply "a","b" becomes a,b.
				return remove(response,'"');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized String GetStereotypes(){
		String response = null;
		try {
			// The command still carries an argument after the separator, the literal text null.
			out.println("GetStereotypes--null");
			response = readLine();
			if (response.equals("NULL")){
				return null;
			}else{
				return remove(response,'"');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized String GetStereotypeDefinition(String stereotypeId){
		String response = null;
		try {
			out.println("GetStereotypeDefinition--"+stereotypeId);
			response = readLine();
			// Unlike the other queries, this reply is returned with its quotes kept.
			if (!response.equals("NULL")){
				return response;
			}else{
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized String GetComponents(){
		String response = null;
		try {
			out.println("GetComponents--null");
			response = readLine();
			if (response.equals("NULL")){
				return null;
			}else{
				return remove(response,'"');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized String GetComponentDefinition(String componentId){
		String response = "";
		String line = "";
		try {
			out.println("GetComponentDefinition--"+componentId);
			line = readLine();
			// The definition spans lines up to a lone "]". Lines are joined with no separator,
			// e.g. "[", "x", "]" yields "[x]".
			if (line.equals("NULL")){
				return null;
			}else{
				response +=line;
				line = readLine();
				// 多行定义，直到单独一行"]"结束
				while(!line.equals("]")){
					response+=line;
					line = readLine();
				}
				response = response+"]";
				// 读掉结束标记后的一行
				in.readLine();
				return response;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized void closeConnection(){
		out.println("CLOSE");
		// This closes the socket too.
		out.close();
	}
	
	// An ended connection is an IOException, not a reply.
	private String readLine() throws IOException{
		// BufferedReader returns null at end of stream rather than throwing.
		String line = in.readLine();
		if (line == null){
			throw new IOException("connection ended");
		}
		return line;
	}
	
	// 去掉字符串中所有的指定字符
	private synchronized String remove(String source,char ch){
		String newStr = "";
		// Copies the string one character at a time, skipping ch; an empty source yields an empty
		// string.
		for(int i=0;i<source.length();i++){
			if (source.charAt(i)!=ch){
				newStr =  newStr + source.charAt(i);
			}
		}
		return newStr;
	}
}
