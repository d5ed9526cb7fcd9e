/*
 * Declares a formatter that turns message content into a ResponseObject for a given user context.
 */
package com.evvalio.bpms.client.notification;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

public abstract interface NotificationMessageFormatter
{
  public abstract ResponseObject parser(UserContext userContext, String content);
}
