package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import unnamed.Messages;

/** The language file's strings and the %U placeholders the About and demo pages fill in. */
public class MessagesTest {
   @Test
   public void placeholdersFillInOrderAndAnIdPastTheEndThrows() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The file's format: a count, then that many writeUTF strings.
      out.writeInt(2);
      out.writeUTF("Version %U, level %U");
      // A non-ASCII string checks that the modified UTF-8 read keeps it.
      out.writeUTF("Übung");
      Messages.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

      assertEquals(2, Messages.messages.length);
      assertEquals("Version 1.0.0, level 3", Messages.format(0, new String[]{"1.0.0", "3", "extra"}));
      // With fewer values than %U, the rest stay as written; extra values are ignored.
      assertEquals("Version 7, level %U", Messages.format(0, new String[]{"7"}));
      // A string without %U ignores the values.
      assertEquals("Übung", Messages.format(1, new String[]{"x"}));
      try {
         Messages.get(2);
         fail("only the file's strings exist");
      } catch (ArrayIndexOutOfBoundsException e) {
         // an id past the end is a fault of the caller
      }
   }
}
