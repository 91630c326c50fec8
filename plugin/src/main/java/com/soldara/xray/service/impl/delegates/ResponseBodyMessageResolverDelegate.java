/*
 * Reads an HTTP response body into one string, returning an empty string when the response has no
 * entity or no content stream.
 */
package com.soldara.xray.service.impl.delegates;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ResponseBodyMessageResolverDelegate {

    public String resolveResponseBodyMessage(HttpResponse response) throws IOException {
        String message;

        StringBuilder bodyMessage = new StringBuilder();
        HttpEntity entity = response.getEntity();

        if(entity == null || entity.getContent() == null) {
            message = "";
        } else {
            // readLine drops line terminators, so a body "a\nb" becomes "ab"; bytes are decoded
            // with the platform default charset, and the reader closes the stream.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {

                String line;
                while ((line = rd.readLine()) != null) {
                    bodyMessage.append(line);
                }

            }
            message = bodyMessage.toString();
        }

        return message;
    }

}
