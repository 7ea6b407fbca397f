/*
 * Listens on a UDP port for short text admin commands and answers each one with a single datagram
 * sent back to the sender's address and port. The two-argument constructor resolves the port,
 * binds the socket and starts the listener thread at once. The no-argument constructor only binds,
 * so start() must be called separately, and setup stays null until setSetupData is called. run()
 * loops forever on one shared socket, and sendResponse() replies through that same socket.
 */
package seltevo.billing.server;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.util.Shutdown;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Класс предназначен для прослушивания административного порта.
 * Используется для получения информации о работе сервера и управлении им.
 * Номер порта берется из системного свойства ru.seltevo.common.bootstrap.adminPort
 * или из параметра конфигурации <b>port.admin</b>.
 */
public class AdminPortListener implements Runnable
{
	private Date startTime = new Date();
	private Logger logger = Logger.getLogger("server");
	private Setup setup;
	private DatagramSocket socket;


	/**
	 * The port comes only from the system property, with 0 as the parse fallback; a DatagramSocket
	 * on port 0 binds to any free ephemeral port.
	 */
	public AdminPortListener() {
		int port = Utils.parseInt(System.getProperty("ru.seltevo.common.bootstrap.adminPort"), 0);
		logger.info("Starting listen admin port " + port);
		try {
			socket = new DatagramSocket(port);
		} catch (Exception ex) {
			logger.error("Port " + port + " is bisy!!! [" + ex.getMessage() + "]");
			System.exit(1);
		}
	}
	
	public AdminPortListener(Setup setup, int port) {
	    this.setup = setup;	    
		// Fallback order: the argument, then the system property, then port.admin from setup with
		// 2005 as its default; with port 0, no property and a setup, the result is port.admin or
		// 2005.
		if (port <= 0) {
			// попробуем взять из свойств
			port = Utils.parseInt(System.getProperty("ru.seltevo.common.bootstrap.adminPort"), 0);
		}
		if (port <= 0 && setup != null) {
			// попробуем взять из системных настроек
			port = setup.getInt("port.admin", 2005);
		}

		logger.info("Starting listen admin port " + port);
		try {
			socket = new DatagramSocket(port);
		} catch (Exception ex) {
			logger.error("Port " + port + " is bisy!!! [" + ex.getMessage() + "]");
			// A failed bind ends the whole JVM, so the object is never built with a null socket.
			System.exit(1);
		}
		start();
	}

	public void setSetupData(Setup setup)
	{
	    this.setup = setup;
	}

	public void run() {	    
	    byte[] data = null;
		// The buffer is reused for every packet, and each new DatagramPacket resets the readable
		// length to all 100 bytes.
		byte[] buffer = new byte[100]; //команды получаем не более чем из 100 байт
	    
	    String command;

	    while (true) {
	        try {
	            final DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
	            socket.receive(inPacket); // ожидаем данные от клиента
		        // Packets from non-loopback addresses are dropped without any reply.
		        if (!inPacket.getAddress().isLoopbackAddress()) {
		        	logger.warn("Admin command from non-local address " + inPacket.getAddress() + " ignored");
		        	continue;
		        }
		        data = inPacket.getData();

		        // Only getLength() bytes are decoded, so leftovers from an earlier longer command
		        // are ignored; trim() lets "stop\n" match "stop".
		        command = new String(data, 0, inPacket.getLength(), "ISO-8859-1").trim();

				logger.info("Admin command: "+command);
		        // команда на остановку: ответ отправляется при завершении работы
		        if (command.equals("stop")) {
					// The stop reply is queued as a shutdown callback before System.exit, so it is
					// sent only if that callback runs.
					Shutdown.addOnShutdown(new Shutdown.OnShutdown() {

						@Override
						public void onShutdown() {
							try {
								sendResponse("OK stopping..", inPacket);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					System.exit(0);
		        }
				else if (command.equals("status")) {
					sendResponse(getStatus(), inPacket);
				}
				else if (command.equals("conpool")) {
					sendResponse(setup.getPoolStackTrace(), inPacket);
				}
				else if (command.equals("gc")) {
					System.gc();
						sendResponse("GC called", inPacket);
				}
				else if (command.equals("sysvar")) {
					sendResponse(Utils.getSystemVariables(), inPacket);
				}
				else if (command.equals("javavar")) {
					sendResponse(Utils.getJavaProperties(), inPacket);
				}
				else {
					sendResponse("Unknown admin command: " + command, inPacket);
				}
	        }
	        catch (Exception ex) {
	        	// Any failure is logged and the loop goes on to the next packet.
	        	logger.error("AdminPortListener error " + ex.getMessage());
	        }
	    }
	}

	private void sendResponse(String responseStr, DatagramPacket inPacket) throws Exception {
		// ISO-8859-1 encodes one byte per char, so cutting to 65533 chars also caps the payload at
		// 65533 bytes.
		final int MAX_SIZE = 65533; // ограничение размера ответа в одном UDP-пакете
		if (responseStr.length() > MAX_SIZE) {
			responseStr = responseStr.substring(0, MAX_SIZE);
		}
		byte[] responseBytes = responseStr.getBytes("ISO-8859-1");
		DatagramPacket response = new DatagramPacket(responseBytes, responseBytes.length, inPacket.getAddress(), inPacket.getPort());
		socket.send(response); // отсылаем ответ клиенту
	}

	private String getStatus()
	{
		StringBuffer status = new StringBuffer();

		VersionInfo vi = VersionInfo.getVersionInfo("server");
		status.append("BGBillingServer v ");
		status.append(vi.getVersion());
		status.append(" build ");
		status.append(vi.getBuildNumber());
		status.append(" from ");
		status.append(vi.getBuildTime());
		status.append("\n");

		status.append(ServerUtils.uptimeStatus(startTime));
		status.append("\n");
		status.append(Utils.memoryStatus());

		// The pool line is added only when a setup is present.
		if (setup != null) {
			status.append("\n");
			status.append(setup.getPoolStatus());
		}

		return status.toString();
	}

	public void start()
	{
		(new Thread(this,"AdminPortListener")).start();
	}

} // end of class
