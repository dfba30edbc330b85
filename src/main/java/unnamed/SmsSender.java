/*
 * Sends one text SMS through the Wireless Messaging API and reports the outcome through
 * Platform.notifier. start only hands the object to Platform.schedule, so the caller does not
 * block on the network.
 */
package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

import multime.MultiME;

public final class SmsSender
    implements Runnable
{

    private String address;
    private String text;

    static
    {
        MultiME.classLoaded("a");
    }

    public SmsSender(String phone, String messageText)
    {
        address = null;
        text = null;
        StringBuffer digits = new StringBuffer();
        if(phone != null)
        {
            for(int i = 0; i < phone.length(); i++)
                if(Character.isDigit(phone.charAt(i)) || phone.charAt(i) == '+' && i == 0)
                    digits.append(phone.charAt(i));

        }
        String numericPhone = digits.toString();
        address = new StringBuffer().append("sms://").append(numericPhone).toString();
        text = messageText;
    }

    public void start()
    {
        Platform.schedule(this);
    }

    public void run()
    {
        MessageConnection out = null;
        try
        {
            out = (MessageConnection)Connector.open(address);
            TextMessage message = (TextMessage)out.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            out.send(message);
            Platform.notifier.report("SMS", Platform.message(71));
        }
        catch(Exception e)
        {
            // Any failure, opening the connection included, reports message 55 instead of 71.
            // closeQuietly in finally still runs, with out possibly null.
            Platform.notifier.report("SMS", Platform.message(55));
        }
        finally
        {
            Platform.closeQuietly(out);
        }
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("a");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
