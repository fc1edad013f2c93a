package com.jaltatia.util.io;

import java.io.IOException;

/**
 * Thrown when an HTTP response carries a status other than 2xx.
 */
public class HttpResponseException extends IOException
{
    public HttpResponseException(int status,String reason,Object body)
    {
        super((reason != null) ? reason : String.valueOf(status));
    }
}
