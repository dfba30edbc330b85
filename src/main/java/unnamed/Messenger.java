/*
 * Runs a settings form, a log of received frames and an SMS form as one MIDlet, and registers
 * itself as Platform.notifier when constructed. Connect stores each settings item under its id,
 * shows the log and starts run on a thread through Platform.start. run connects a SocksClient,
 * then takes frames from its queue each time Events signals or one second passes, and writes a
 * line per frame. Failures from parsing, from Events.takeError or from connecting become alerts
 * that return to the screen last shown.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The messenger's MIDlet: a settings form, the frames of the connection and a form for one text
 * message. It is the suite's notifier.
 */
public class Messenger extends MIDlet
    implements CommandListener, Runnable
{

    // Setting ids in the order of the settings form's items.
    private static final int ids[] = {
        7, 76, 8, 9, 11, 12, 166
    };
    /**
     * Null until the first startApp, which also uses it to build the screens only once.
     */
    private Display display;
    /**
     * The screen that alerts return to; show keeps it in step with what is displayed.
     */
    private Displayable current;
    private Form settings;
    private Form log;
    private Form sms;
    private Item items[];
    private TextField number;
    private TextField text;
    private Command connect;
    private Command disconnect;
    private Command smsCommand;
    private Command exit;
    private Command send;
    private Command back;
    /**
     * Set by run when a connection starts; disconnect reports an error while it is still null.
     */
    private SocksClient client;

    public Messenger()
    {
        Platform.notifier = this;
    }

    protected void startApp()
    {
        // Later calls after a pause skip building and only show the screen that was current.
        if(display == null)
        {
            display = Display.getDisplay(this);
            connect = new Command("Connect", Command.SCREEN, 1);
            disconnect = new Command("Disconnect", Command.SCREEN, 2);
            smsCommand = new Command("SMS", Command.SCREEN, 3);
            exit = new Command("Exit", Command.EXIT, 4);
            send = new Command("Send", Command.OK, 1);
            back = new Command("Back", Command.BACK, 2);
            ChoiceGroup type = new ChoiceGroup("Proxy", ChoiceGroup.EXCLUSIVE, new String[] {
                "SOCKS4", "SOCKS5", "SOCKS5, else SOCKS4"
            }, null);
            // A stored choice outside 0 to 2, or an unset value, is clamped so setSelectedIndex
            // gets a valid index.
            type.setSelectedIndex(Math.min(Math.max(Settings.getInt(76), 0), 2), true);
            ChoiceGroup poll = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {
                "Poll for frames"
            }, null);
            poll.setSelectedIndex(0, Settings.getBoolean(166));
            items = new Item[] {
                new TextField("Server host:port", Settings.getString(7), 64, TextField.ANY), type,
                new TextField("Proxy host", Settings.getString(8), 64, TextField.ANY),
                new TextField("Proxy port", Settings.getString(9), 5, TextField.NUMERIC),
                new TextField("User", Settings.getString(11), 32, TextField.ANY),
                new TextField("Password", Settings.getString(12), 32, TextField.PASSWORD), poll
            };
            // The Disconnect, SMS and Exit Command objects are shared by several forms, so each
            // command is handled the same way whichever form it came from.
            settings = screen(new Form("Messenger", items), new Command[] {
                connect, disconnect, smsCommand, exit
            });
            log = screen(new Form("Frames"), new Command[] {
                disconnect, smsCommand, back, exit
            });
            number = new TextField("Number", "", 20, TextField.PHONENUMBER);
            text = new TextField("Text", "", 160, TextField.ANY);
            sms = screen(new Form("SMS", new Item[] {
                number, text
            }), new Command[] {
                send, back
            });
            current = settings;
        }
        display.setCurrent(current);
    }

    private Form screen(Form form, Command commands[])
    {
        for(int i = 0; i < commands.length; i++)
            form.addCommand(commands[i]);
        form.setCommandListener(this);
        return form;
    }

    private void show(Displayable d)
    {
        // current is updated with the display so that a later report returns to this screen.
        current = d;
        display.setCurrent(d);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // Closes the connection when the MIDlet ends, including from the Exit command below.
        if(client != null)
            client.disconnect();
    }

    public void commandAction(Command c, Displayable d)
    {
        if(c == connect)
        {
            // ids and items run in the same order, so ids[i] names the setting for items[i]. Text
            // fields store their string, the choice with id 76 stores its index, and the checkbox
            // stores "1" or "0".
            for(int i = 0; i < ids.length; i++)
            {
                String value;
                if(items[i] instanceof TextField)
                    value = ((TextField)items[i]).getString();
                else
                if(ids[i] == 76)
                    value = String.valueOf(((ChoiceGroup)items[i]).getSelectedIndex());
                else
                    value = ((ChoiceGroup)items[i]).isSelected(0) ? "1" : "0";
                Settings.set(ids[i], value);
            }
            Settings.save();
            show(log);
            // Settings are saved before the worker starts, because run reads the server address
            // from Settings.
            Platform.start(this);
        } else
        if(c == disconnect)
        {
            try
            {
                // Without a client there is nothing to close; the exception goes through the same
                // alert path as a send failure.
                if(client == null)
                    throw new ProtocolException(123, 0);
                // A ControlMessage is sent before the socket is closed.
                client.send(new ControlMessage());
                client.disconnect();
            }
            catch(ProtocolException e)
            {
                report("Messenger", e.getMessage());
            }
        } else
        if(c == smsCommand)
            show(sms);
        else
        if(c == send)
        {
            // Returns to the log only once it has lines; otherwise it returns to the settings
            // form. The message is then sent on its own thread.
            show(log.size() > 0 ? log : settings);
            new SmsSender(number.getString(), text.getString()).start();
        } else
        if(c == back)
            show(d == sms && log.size() > 0 ? log : settings);
        else
        if(c == exit)
        {
            // destroyApp is called by hand because notifyDestroyed does not call it.
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * Connects with the saved settings, then shows the frames the worker queues until the
     * connection closes.
     */
    public void run()
    {
        SocksClient c = new SocksClient();
        // The client is published before connecting, so Disconnect can reach a connection that is
        // still being set up.
        client = c;
        append("Connecting to " + Settings.getString(7));
        try
        {
            c.connect(Settings.getString(7));
            append("Connected");
            // The loop runs until the connection is closed and its queue is empty, so frames
            // queued just before closing are still shown.
            while(!c.closed || !c.queue.isEmpty())
            {
                // Events.await returns at once if a signal is already pending; otherwise it waits
                // up to one second. A frame that arrives without a signal is therefore seen within
                // that second.
                Events.await(1000L);
                while(!c.queue.isEmpty())
                {
                    // Frames are taken from the head of the queue, oldest first. A frame that
                    // fails to parse is reported and skipped, and the rest are still shown.
                    byte frame[] = (byte[])c.queue.elementAt(0);
                    c.queue.removeElementAt(0);
                    try
                    {
                        append(describe(frame));
                    }
                    catch(ProtocolException e)
                    {
                        report("Messenger", e.getMessage());
                    }
                }
                // A failure set by Events.fail is reported once, because takeError clears it.
                ProtocolException e = Events.takeError();
                if(e != null)
                    report("Messenger", e.getMessage());
            }
            append("Disconnected: " + Stats.sent + " bytes sent, " + Stats.received + " received");
        }
        catch(ProtocolException e)
        {
            failed(c, e.getMessage());
        }
        catch(RuntimeException e)
        {
            // An address without host or port.
            failed(c, Platform.message(122));
        }
    }

    private void failed(SocksClient c, String text)
    {
        // Closes whatever was opened before the failure, so a half-made connection is not left
        // open.
        c.disconnect();
        append("Not connected");
        report("Messenger", text);
    }

    private static String describe(byte frame[])
        throws ProtocolException
    {
        // Byte 1 holds the channel and bytes 2 and 3 hold the frame number, big-endian. For
        // example, a frame starting 00 04 00 07 reads as "Frame 7, channel 4".
        int channel = ByteUtils.readByte(frame, 1);
        StringBuffer sb = new StringBuffer().append("Frame ").append(ByteUtils.readShort(frame, 2)).append(", channel ").append(channel);
        // Frames on channel 4 are parsed whole as control messages. Every other channel carries
        // text after a 6-byte header.
        if(channel == 4)
        {
            ControlMessage m = (ControlMessage)ControlMessage.parse(frame, 0, frame.length);
            return sb.append(": type ").append(m.getType()).append(", code ").append(m.getCode()).append(", value ").append(m.value).toString();
        }
        byte body[] = new byte[frame.length - 6];
        System.arraycopy(frame, 6, body, 0, body.length);
        return sb.append(": ").append(StringCodec.decode(body)).toString();
    }

    private void append(String line)
    {
        StringItem item = new StringItem(null, line);
        item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        // New lines go on top. Past 30 items, the oldest one, at the bottom, is deleted.
        log.insert(0, item);
        if(log.size() > 30)
            log.delete(30);
    }

    public void report(String title, String text)
    {
        Alert alert = new Alert(title, text, null, null);
        alert.setTimeout(Alert.FOREVER);
        // The alert stays until dismissed and then returns to the screen that was current.
        display.setCurrent(alert, current);
    }
}
