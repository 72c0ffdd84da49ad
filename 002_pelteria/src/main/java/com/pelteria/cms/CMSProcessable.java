/*
 * Contract for CMS content, where write streams the content bytes to an output and getContent
 * returns the content object itself.
 */
package com.pelteria.cms;

import org.bouncycastle.cms.CMSException;

import java.io.IOException;
import java.io.OutputStream;

public interface CMSProcessable
{
    void write(OutputStream out) throws IOException, CMSException;

    Object getContent();
}
