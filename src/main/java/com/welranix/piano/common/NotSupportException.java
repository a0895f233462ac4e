/*
 * An IOException subtype with only the default constructor, so it carries no message.
 */
package com.welranix.piano.common;

import java.io.IOException;

public class NotSupportException extends IOException
{
    private static final long serialVersionUID = 1L;
}
