/*
 * Turns the current user session into a titlebar message and forwards it to a string-based
 * notifier; the message is empty when no one is logged in.
 */
package com.tallarix.oauth;

import com.tallarix.common.util.IApplicationTitlebarNotifier;

public class OAuthTitlebarNotifier implements IApplicationTitlebarNotifier<UserSession> {

    private final IApplicationTitlebarNotifier<String> titlebarNotifier;
    
    public OAuthTitlebarNotifier(IApplicationTitlebarNotifier<String> titlebarNotifier) {
        this.titlebarNotifier = titlebarNotifier;
    }
    
    @Override
    public void performUpdate(UserSession userSession) {
        if (titlebarNotifier == null) {
            return;
        }
        String oAuthMessage = (userSession == null ? ""
                : String.format("Welcome: %s. Authentication Refresh at: %s", userSession.getName(), userSession.getTokenExpiration(0)));
        titlebarNotifier.performUpdate(oAuthMessage);
    }
}
