/*
 * Undoes AppStart when this app stops. It clears the JAX-WS provider system property and
 * unregisters the web services of every loaded app, then lets the stop proceed.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.apps.AppLoader;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.ws.WsServer;

public class AppStop implements AppListener {
   public void after(final AppContext context) {}

   public boolean before(final AppContext context) {
      System.getProperties().remove("javax.xml.ws.spi.Provider");
      for (AppLoader loader : AppsLoader.getInstance().getAppLoaders().values()) {
         WsServer.getInstance().unregiestByAppId(loader.getAppContext().getId());
      }
      return true;
   }
}
