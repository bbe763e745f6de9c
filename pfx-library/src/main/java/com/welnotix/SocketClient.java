package com.welnotix;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {
	private String address;
	// socket連線位址，此個案是為本機位置，因此設為127.0.0.1
	Socket client;
	// 宣告物件
	InetSocketAddress isa;
	// java.net提供另一個方法來指定socket連線位址與port
	BufferedInputStream in;
	private String ReadData;
	
	public SocketClient(int port) {

		address = "127.0.0.1";
		try {
			client  = new Socket();
			isa=new InetSocketAddress(address, port);
			ReadData = "";
			System.out.println("開啟SocketClient");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	public String communicate(String Data) {
		try {
			// Waits up to 100000 ms to connect. Any IOException, here or later, makes the method
			// return null, while other exceptions leave the last stored reply.
			client.connect(isa, 100000);
			DataOutputStream out = new DataOutputStream(client.getOutputStream()); //傳送至server端資料命名為client out
			System.out.println("client out");
			out.writeUTF(Data);
			out.flush();
			
			DataInputStream is = new DataInputStream(client.getInputStream());
			ReadData = is.readUTF();
			System.out.println("Client取得資料");
			client.close();	
		} catch (java.io.IOException e) {
			System.out.println("Socket連線有問題 !");
			System.out.println("IOException :" + e.toString());
			ReadData = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ReadData;
	}
	
	
	
}
