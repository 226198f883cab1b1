package ZenbeTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth SPP Verbindung als Server oder Client mit einfacher
 * Nachrichtenübertragung
 */
public final class BluetoothConnection implements Runnable,
		DiscoveryListener {

	/**
	 * Die UUID für den SPP Service
	 */
	private final String uuidString;
	private final UUID serviceUuid;
	private final String url;

	/**
	 * Verbindungsparameter, die der Reihe nach versucht werden.
	 */
	private static final String[] connectionParams = {
			";authenticate=false;encrypt=false;master=false",
			";authenticate=true;encrypt=false;master=false",
			";authenticate=true;encrypt=true;master=false" };

	/**
	 * RFCOMM Protokoll UUID
	 */
	private static final UUID rfcommUuid = new UUID(0x0003);

	/**
	 * Damit auch Computer berücksichtigt werden
	 */
	public static boolean includeComputers = false;

	/**
	 * Verbindungsstatus Sperre
	 */
	private Object stateLock = new Object();

	/**
	 * Aktueller Verbindungsstatus
	 * (0 bereit, 1 Server, 2 Client, 3 verbunden, 4 Fehler)
	 */
	private int state = 0;

	/**
	 * Ist der Laufthread untätig?
	 */
	private boolean idle = true;

	/**
	 * Server Verbindungsbenachrichtiger
	 */
	private StreamConnectionNotifier notifier = null;

	/**
	 * Sperre für Geräte- und Dienstsuche
	 */
	private Object inquiryLock = new Object();

	/**
	 * Gerätesuche läuft
	 */
	private boolean inquiring = false;

	/**
	 * Discovery Ergebniss
	 */
	private int inquiryResult;

	/**
	 * Gefundene Geräte
	 * 
	 * @see javax.bluetooth.RemoteDevice
	 */
	private Vector devices = new Vector();

	/**
	 * Suchenummer
	 */
	private int searchId = -1;

	/**
	 * Suchergebnis
	 */
	private int searchResult;

	/**
	 * URLs zum Ansprechen der seriellen Dienste
	 */
	private Vector urls = new Vector();

	/**
	 * Verbindungshandle zum Ansteuern des Clients
	 */
	private StreamConnection connection;

	/**
	 * Eingabestrom
	 */
	private DataInputStream input;

	/**
	 * Ausgabestrom
	 */
	private DataOutputStream output;

	/**
	 * Ausgehende Nachricht. Typ.
	 */
	private int outType = -1;

	/**
	 * Ausgehende Nachricht. Puffer.
	 */
	private ByteArrayOutputStream outBuffer = null;

	/**
	 * Ausgehende Nachricht. Datensenke.
	 */
	private DataOutputStream outStream = null;

	/**
	 * Eingehende Nachricht. Sperre.
	 */
	private Object readLock = new Object();
	
	/**
	 * Eingehende Nachricht. Typ.
	 */
	private int inType = -1;
	
	/**
	 * Eingehende Nachricht. Datenquelle.
	 */
	private DataInputStream incoming = null;

	/**
	 * Konstruktor. Erwartet die UUID als String ohne Bindestriche.
	 * 
	 * @param uuidString
	 *            Die UUID für den Serviceeintrag
	 */
	public BluetoothConnection(String uuidString) {
		// get the UUID to use in the connection
		this.uuidString = uuidString;
		// The UUID is built from its hexadecimal string as a long form UUID. The server URL
		// registers the service record under the same value.
		this.serviceUuid = new UUID(this.uuidString, false);

		// create the server connection
		this.url = "btspp://localhost:" + this.uuidString;
	}

	/**
	 * Warte auf Client Verbindung
	 */
	public final void startServer() {
		// update the state
		this.setState(1);

		// not idle in the new thread
		this.idle = false;

		// create and start the worker thread
		Thread thread = new Thread(this);
		// The state is set before the thread starts, so run sees which mode to run in.
		thread.start();
	}

	/**
	 * Versuche Server ausfindig zu machen
	 */
	public final void startClient() {
		// update the state
		this.setState(2);

		// not idle in the new thread
		this.idle = false;

		// create and start the worker thread
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Eine Verbindung schließen
	 */
	public final void close() {
		// ensure we are running
		if (this.state != 0) {
			// The worker may still be opening streams or blocking while resources are released.
			// The cleanup repeats until run has passed its catch block and set idle.
			do {
				// cancel any running discovery process
				try {
					DiscoveryAgent agent = LocalDevice.getLocalDevice()
							.getDiscoveryAgent();

					synchronized (this.inquiryLock) {
						if (this.inquiring) {
							agent.cancelInquiry(this);

							// wait for inquiry to stop
							try {
								// This waits for inquiryCompleted, which follows the cancel.
								this.inquiryLock.wait();
							} catch (Exception e) {
							}
						}
					}

					synchronized (this.inquiryLock) {
						if (this.searchId != -1) {
							agent.cancelServiceSearch(this.searchId);

							// wait for the search to stop
							try {
								this.inquiryLock.wait();
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
				}

				// close the data streams
				try {
					if (this.input != null) {
						this.input.close();
					}
				} catch (Exception e) {
				}
				try {
					if (this.output != null) {
						this.output.close();
					}
				} catch (Exception e) {
				}

				// close the connection
				try {
					if (this.connection != null) {
						this.connection.close();
					}
				} catch (Exception e) {
				}

				// close the server notifier
				try {
					if (this.notifier != null) {
						this.notifier.close();
					}
				} catch (Exception e) {
				}

				// reset all data members
				this.devices.removeAllElements();
				this.urls.removeAllElements();
				this.notifier = null;
				this.connection = null;
				this.input = null;
				this.output = null;
				this.outType = -1;
				this.outBuffer = null;
				this.outStream = null;
				this.inType = -1;
				this.incoming = null;

				// notify any waiting get message routine
				synchronized (this.readLock) {
					// This wakes a worker waiting for its message to be cleared. Its next read on
					// the closed stream then fails and ends run.
					this.readLock.notifyAll();
				}

				// let the thread change state if it need be
				Thread.yield();
			} while (!this.idle);

			// change the state to setup
			this.state = 0;
		}
	}

	/**
	 * Aktuelle Verbindungsmeldung
	 */
	public final int getState() {
		synchronized (this.stateLock) {
			return this.state;
		}
	}

	/**
	 * Aktuellen Verbindungsstatus setzen
	 */
	private final void setState(int state) {
		synchronized (this.stateLock) {
			this.state = state;
		}
	}

	/**
	 * Beginne das Erzeugen einer neuen Nachricht
	 */
	public final DataOutputStream beginMessage(int type) {
		// initialise the outgoing message
		this.outType = type;
		// Starting a new message discards any message that was begun but not sent.
		this.outBuffer = new ByteArrayOutputStream();
		this.outStream = new DataOutputStream(this.outBuffer);

		// return the created message stream
		return this.outStream;
	}

	/**
	 * Sende die gepufferte Nachricht
	 */
	public final void sendMessage() {
		// send if we are connected
		if (this.getState() == 3) {
			try {
				// Each frame on the wire is the type int, the length int, then the payload. For
				// example, type 7 with a 3 byte payload sends 4 + 4 + 3 = 11 bytes.
				this.output.writeInt(this.outType);

				// flush the buffer and output it
				byte[] message = this.outBuffer.toByteArray();
				this.output.writeInt(message.length);
				this.output.write(message);
				
				// zwinge den Puffer zum Flush
				this.output.flush();
			} catch (Exception e) {
				// tell the error listener
				this.setState(4);
			}
		}

		// destroy the current buffer
		this.outType = -1;
		this.outBuffer = null;
	}
	
	/**
	 * Liefert true, solange eine empfangene Nachricht
	 * nicht gelöscht wurde.
	 */
	public final boolean hasMessage() {
		synchronized(this.readLock) {
			// A type of -1 marks no pending message. A message with a negative type is still
			// stored, but this reports false.
			return this.inType >= 0;
		}
	}
	
	/**
	 * Welche Nachrichtentyp steht an?
	 */
	public final int getMessageType() {
		synchronized(this.readLock) {
			return this.inType;
		}
	}
	
	/**
	 * Eine Nachricht abrufen.
	 * Synchronisiert mit und von der Hauptprozedur.
	 */
	public final DataInputStream getMessage() {
    	synchronized(this.readLock) {
    		return this.incoming;
    	}
	}
	
	/**
	 * Die abgerufene Nachricht löschen und den
	 * Rezeptionspuffer reinitialisieren.
	 */
	public final void clearMessage() {
    	synchronized(this.readLock) {
    		this.incoming = null;
    		this.inType = -1;
    		// This releases the worker to read the next message. Callers must finish reading the
    		// stream from getMessage before clearing.
    		this.readLock.notifyAll();
    	}
	}

	/**
	 * Nimmt eine SPP Verbindung entgegen
	 */
	private final void acceptConnection() throws Exception {
		// set the device to discoverable
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);

		// open the socket for clients to accept
		this.notifier = (StreamConnectionNotifier) Connector.open(this.url);

		// wait for an incoming connection
		this.connection = this.notifier.acceptAndOpen();

		// set the device to not discoverable
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
	}

	/**
	 * Search all nearby devices for an SPP service with our UUID and connect to it
	 */
	private final void connectToDevice() throws Exception {
		// set the device to not discoverable
		LocalDevice.getLocalDevice().setDiscoverable(
				DiscoveryAgent.NOT_DISCOVERABLE);

		// retrieve the agent
		DiscoveryAgent agent = LocalDevice.getLocalDevice()
				.getDiscoveryAgent();

		// clear any old devices that we have found
		this.devices.removeAllElements();

		// attempt to find any potential devices
		synchronized (this.inquiryLock) {
			// The inquiry is started while holding inquiryLock, so inquiryCompleted cannot notify
			// until this thread waits and releases the lock. The completion signal is therefore
			// not lost.
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			this.inquiring = true;

			// wait for it to finish
			try {
				this.inquiryLock.wait();
			} catch (Exception e) {
			}
			this.inquiring = false;

			// The inquiry is cancelled only by close. This returns without an exception, so the
			// retry loop in run ends with no connection.
			if (this.inquiryResult == DiscoveryListener.INQUIRY_TERMINATED) {
				return;
			}
		}

		// ensure we found some devices
		if (this.devices.isEmpty()) {
			throw new Exception("no devices");
		}

		// clear any old urls we have found
		this.urls.removeAllElements();

		// attempt to find the SPP service on the available devices
		UUID[] uuidSet = { this.serviceUuid };
		for (int i = 0; i < this.devices.size(); ++i) {
			// retrieve the device
			RemoteDevice device = (RemoteDevice) this.devices.elementAt(i);

			// service search on the device's services
			synchronized (this.inquiryLock) {
				// do the search on the device for existance of the UUID
				long searchStartTime = System.currentTimeMillis();
				// Each device gets up to 15 seconds of retries for errors or unreachable results,
				// with a 500 ms pause between tries. Any other result moves on to the next device.
				while ((System.currentTimeMillis() - searchStartTime) < 15000) {
					this.searchId = agent.searchServices(null, uuidSet,
							device, this);

					// wait for it to finish
					try {
						this.inquiryLock.wait();
					} catch (Exception e) {
					}
					// It is reset so that close only cancels a search that is actually running.
					this.searchId = -1;

					// what was the search result
					if (this.searchResult == DiscoveryListener.SERVICE_SEARCH_TERMINATED) {
						// The search was cancelled by close.
						return;
					} else if (this.searchResult == DiscoveryListener.SERVICE_SEARCH_ERROR ||
						this.searchResult == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE) {
						// wait half a sec
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					} else {
						break;
					}
				}
			}
		}

		// check to see if we found some
		if (this.urls.isEmpty()) {
			throw new Exception("no services");
		} else {
			// The URLs are tried in the order they were added: for each service, from no
			// authentication up to authentication with encryption. The first one that opens is
			// used.
			for (int i = 0; i < this.urls.size(); ++i) {
				// retrieve the connection
				try {
					this.connection = (StreamConnection) Connector.open((String) this.urls
						.elementAt(i));
				} catch (Exception e) {
					continue;
				}
				break;
			}

			// if we have no connection output an error
			if (this.connection == null) {
				throw new Exception("could not connect");
			}
		}
	}

	/**
	 * Der Suchdienst hat ein Gerät gefunden.
	 */
	public final void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
		// flag to force us to search it
		boolean process = false;

		// based on its major device class add it to the possible devices list
		// (0x200 phone, 0x100 computer)
		int majorClass = cod.getMajorDeviceClass();
		// Devices of other major classes are never searched for services. includeComputers is
		// static and is read at discovery time, so it affects every instance.
		if (majorClass == 0x200) {
			process = true;
		} else if (includeComputers && majorClass == 0x100) {
			process = true;
		}

		if (process) {
			this.devices.addElement(device);
		}
	}

	/**
	 * Suchdienst ist beendet. 
	 * Weiter in der Hauptprozedur.
	 */
	public final void inquiryCompleted(int cause) {
		this.inquiryResult = cause;

		// notify any waiting entities that it is finished
		synchronized (this.inquiryLock) {
			this.inquiryLock.notifyAll();
		}
	}

	/**
	 * Unterstelle gefundenen Diensten mindestens eine der gelisteten
	 * Verbindungsparameter zu unterstützen.
	 */
	public final void servicesDiscovered(int trans, ServiceRecord[] records) {
		// parse through all the records looking for UUID in the description
		for (int i = 0; i < records.length; ++i) {
			// retrieve the service record
			ServiceRecord record = records[i];

			// retrieve the main data element (ServiceClassIDList)
			DataElement main = record.getAttributeValue(0x0001);
			if (main == null) continue;
			if (main.getDataType() != DataElement.DATSEQ) continue;

			// step through all these elements until we find our uuid
			boolean found = false;
			Enumeration main_enum = (Enumeration)main.getValue();
			while (main_enum.hasMoreElements()) {
				// retrieve the current element
				DataElement current = (DataElement)main_enum.nextElement();
				
				// check to see if this element is a matching uuid to ours
				if (current.getDataType() == DataElement.UUID) {
					if (current.getValue().equals(this.serviceUuid)) {
						found = true;
						break;
					}
				}
			}
			
			// check to see if we found the uuid within the service uuids
			if (!found) continue;
			
			// retrieve its protocol descriptor (ProtocolDescriptorList)
			long channel = -1;
			main = record.getAttributeValue(0x0004);
			if (main == null) continue;
			if (main.getDataType() != DataElement.DATSEQ) continue;
			
			// step through all of these elements until you find the RFCOMM uuid
			main_enum = (Enumeration)main.getValue();
			while (main_enum.hasMoreElements()) {
				// retrieve the current element
				DataElement current = (DataElement)main_enum.nextElement();
				if (current.getDataType() != DataElement.DATSEQ) continue;
				Enumeration current_enum = (Enumeration)current.getValue();
				if (!current_enum.hasMoreElements()) continue;
				DataElement secondary = (DataElement)current_enum.nextElement();
				if (secondary.getDataType() != DataElement.UUID) continue;
				UUID uuid = (UUID)secondary.getValue();
				// An RFCOMM protocol entry is a sequence whose first element is the RFCOMM UUID
				// and whose second is the channel as U_INT_1. A channel of any other type skips
				// this entry.
				if (uuid.equals(rfcommUuid)) {
					if (current_enum.hasMoreElements()) {
						secondary = (DataElement)current_enum.nextElement();
						if (secondary.getDataType() != DataElement.U_INT_1) continue;
						channel = secondary.getLong();
						break;
					}
				}
			}
			
			// check to see if we found the channel number
			if (channel == -1) continue;

			// create a number of url for different connection values
			for (int j = 0; j < connectionParams.length; ++j) {
				// Example: a service found on RFCOMM channel 5 yields three URLs ending in ":5"
				// followed by each parameter set.
				this.urls.addElement("btspp://" + record.getHostDevice().getBluetoothAddress() +
					":" + channel + connectionParams[j]);
			}
		}
	}

	/**
	 * Der Dienstesuchprozess ist abgeschlossen.
	 */
	public final void serviceSearchCompleted(int trans, int code) {
		// save the result
		this.searchResult = code;

		// notify anyone waiting that we are complete
		synchronized (this.inquiryLock) {
			this.inquiryLock.notifyAll();
		}
	}

	/**
	 * Verbindungsprozedur für Client und Server
	 */
	public final void run() {
		// record the old setting
		int oldDiscoverable = -1;
		try {
			// This remembers the discoverable mode so it can be restored when run ends. A value of
			// -1 means it could not be read and is not restored.
			oldDiscoverable = LocalDevice.getLocalDevice().getDiscoverable();
		} catch (Exception e) {
		}

		// creates connection notifier and awaits connection
		try {
			// determine what mode we are running
			if (this.getState() == 1) {
				// wait for a connection
				this.acceptConnection();
			} else if (this.getState() == 2) {
				// attempt to find a connection
				boolean retrying = true;
				// Every failure except BluetoothStateException starts another full scan, so the
				// client keeps searching until it connects or close cancels the search.
				while (retrying) {
					try {
						this.connectToDevice();
						retrying = false;
					} catch (BluetoothStateException e) {
						// no radio to search with: fail as the server does
						throw e;
					} catch (Exception e) {
					}
				}
			}

			// open the input and output streams
			this.input = this.connection.openDataInputStream();
			this.output = this.connection.openDataOutputStream();

			// set the state as connected
			this.setState(3);

			// Messages parsen
			while (true) {
				// read the message type
				int type = this.input.readInt();
				
				// read the messages data
				int length = this.input.readInt();
				// The length comes from the peer; a negative value throws here and ends the worker
				// with state 4, while zero gives an empty message.
				byte[] data = new byte[length];
				int offset = 0;
				// A single read may return fewer bytes than asked, so it loops until the whole
				// payload has arrived.
				while (length > 0) {
					int read = this.input.read(data, offset, length);
					// A negative count means the stream ended in the middle of a message.
					if (read < 0) {
						throw new EOFException();
					}
					length -= read;
					offset += read;
				}
				
				// hand the message to the reader
				synchronized(this.readLock) {
					// set the message type
					this.inType = type;
					
					// add the message data to the mix
					this.incoming = new DataInputStream(new ByteArrayInputStream(data));
					
					// wait until the message has been cleared
					try {
						// The worker holds only one received message at a time and reads nothing
						// more from the stream until clearMessage or close wakes it here.
						this.readLock.wait();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			// restore the old discoverable setting
			if (oldDiscoverable != -1) {
				try {
					LocalDevice.getLocalDevice().setDiscoverable(
							oldDiscoverable);
				} catch (Exception e2) {
				}
			}

			// set the state as idle
			synchronized (this.stateLock) {
				// idle is set under stateLock together with the error state; the close loop
				// finishes only after this point.
				this.idle = true;
				this.state = 4;
				this.stateLock.notifyAll();
			}
		}
	}
}
