/*
 * Checked exception that carries only a message, so callers must declare or handle it.
 */
package com.soldara.xray.util;

public class XrayBambooGenericException extends Exception
{

    public XrayBambooGenericException(String message)
    {
        super(message);
    }

}
