import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends one of the three text messages that unlock the game; done once the phone has sent it.
public final class Loader extends Thread {

   static boolean requested;
   static boolean done;

   public void run() {
      if(requested) {
         requested = false;
         try {
            MessageConnection connection = (MessageConnection)Connector.open("sms://00000000");
            try {
               TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
               message.setPayloadText("0000");
               connection.send(message);
               done = true;
            } finally {
               connection.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if(!done) {
         MainCanvas.loading = false;
      }

   }
}
