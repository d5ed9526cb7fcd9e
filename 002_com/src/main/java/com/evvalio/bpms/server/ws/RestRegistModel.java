/*
 * Groups what belongs to one registered REST endpoint: its model, its AppController and the CXF
 * Server that serves it. From the server it can report the endpoint address, and it can hand an
 * inbound message to the observer registered on the server's destination.
 */
package com.evvalio.bpms.server.ws;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.apps.AppController;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.message.MessageImpl;

public class RestRegistModel {

  private CCModel cc;
  private AppController controller;
  private Server server;

  public RestRegistModel(CCModel cc, AppController controller, Server server) {
    this.cc = cc;
    this.controller = controller;
    this.server = server;
  }

  public AppController getController() {
    return controller;
  }

  public void setController(AppController controller) {
    this.controller = controller;
  }

  public Server getServer() {
    return server;
  }

  public void setServer(Server server) {
    this.server = server;
  }

  public String getCCId() {
    return this.cc.getId();
  }

  public CCModel getCC() {
    // Unlike getCCId, this looks the model up in CCCache by id on every call, so later changes in
    // the cache are visible instead of the instance given at construction.
    return CCCache.getInstance().getModel(this.cc.getId());
  }

  public String getAddress() {
    // Follows the server's destination to its endpoint reference and returns that address value.
    return getServer().getDestination().getAddress().getAddress().getValue();
  }

  public void onMessage(MessageImpl inMessage) {
    getServer()
        .getDestination()
        .getMessageObserver()
        .onMessage(inMessage);
  }
}
