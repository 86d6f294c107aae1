// Stand-in for the phone network's text-message service, which bills each message; it is not the
// network. MicroEmulator's Connector finds it for "sms://" addresses. It answers unpaid: it refuses
// every message unless a test's own call to deliver(true) lets it deliver; it keeps what it delivered.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

   // "number text" of each delivered message
   public static final Vector delivered = new Vector();
   private static boolean paid = false;
   private String number;

   public static void deliver(boolean pay) {
      paid = pay;
   }

   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
      this.number = name.substring(name.indexOf("://") + 3);
      return this;
   }

   public Message newMessage(String type) {
      return new Text();
   }

   public void send(Message message) throws IOException {
      if(!paid) {
         throw new IOException("unpaid: the network refuses the message");
      }

      delivered.addElement(this.number + " " + ((Text)message).text);
   }

   public void close() {
   }

   private static class Text implements TextMessage {

      String text;

      public void setPayloadText(String text) {
         this.text = text;
      }
   }
}
