/*
 * Base for native-to-JS commands: subclasses supply the command name and callback id.
 */
package org.cocos2dx.javascript.jsb.core;

public abstract class BaseCommandOut {

    public BaseCommandOut(){
    }

    public abstract String getCommandName();

    public abstract String getCallback();

}
