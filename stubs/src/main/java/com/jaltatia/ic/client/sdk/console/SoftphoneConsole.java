// Stands in for the agent's browser window and the customer's phone: opens the softphone page in HtmlUnit,
// runs each line of standard input as JavaScript in the page and prints its result;
// "ring <extension> <callerNumber>" has the switch ring that extension with a customer call.
package com.jaltatia.ic.client.sdk.console;

import com.gargoylesoftware.htmlunit.AppletConfirmHandler;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlApplet;
import com.gargoylesoftware.htmlunit.html.HtmlObject;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.applets.AppletClassLoader;
import com.gargoylesoftware.htmlunit.javascript.host.Window;
import com.jaltatia.ic.client.sdk.impl.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class SoftphoneConsole {
   // args[0]: the page; its applet's classes come from the page's archive only
   public static void main(String[] args) throws Exception {
      WebClient client = new WebClient(BrowserVersion.INTERNET_EXPLORER);
      client.getOptions().setAppletEnabled(true);
      client.setAppletConfirmHandler(new AppletLoaderKeeper());
      HtmlPage page = client.getPage(new File(args[0]).toURI().toURL());
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
      String line;
      while ((line = in.readLine()) != null) {
         String[] words = line.trim().split("\\s+");
         try {
            if (words[0].equals("ring") && words.length == 3) {
               System.out.println("= " + Switch.ring(words[1], words[2]).getId());
            } else if (line.trim().length() > 0) {
               System.out.println("= " + page.executeJavaScript(line).getJavaScriptResult());
            }
         } catch (RuntimeException e) {
            System.out.println("! " + e.getMessage());
         }
      }
      client.close();
   }

   // HtmlUnit 2.36 closes the applet's class loader after start(), so a class that the applet first needs
   // later would not load; as in a browser, the applet's classes come from a loader of the archive that stays
   // open: HtmlUnit's own applet class loader (with its netscape.javascript), made the parent of HtmlUnit's
   private static class AppletLoaderKeeper implements AppletConfirmHandler {
      public boolean confirm(HtmlApplet applet) {
         try {
            AppletClassLoader loader = new AppletClassLoader(
               (Window) applet.getPage().getEnclosingWindow().getScriptableObject(),
               SoftphoneConsole.class.getClassLoader());
            loader.addArchiveToClassPath(new URL(applet.getPage().getUrl(), applet.getArchiveAttribute()));
            Thread.currentThread().setContextClassLoader(loader);
            return true;
         } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
         }
      }

      public boolean confirm(HtmlObject object) {
         return true;
      }
   }
}
