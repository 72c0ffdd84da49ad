package com.pelteria.util;

import org.bouncycastle.util.StreamParsingException;

import java.util.Collection;

/**
 * Callers either loop on read until it returns null or take the whole stream from readAll.
 */
public interface StreamParser
{
   /**
    * Read next object from the stream.
    *
    * @return a  Object representing the next element in stream. null
    *         signifies that there are no further objects to read.
    * @throws StreamParsingException if there is an exception parsing the stream.
    */
   public Object read() throws StreamParsingException;

   /**
    * Read the stream from start to finish.
    *
    * @return a collection of Objects representing this stream.
    * @throws StreamParsingException if there is an exception parsing the stream.
    */
   public Collection readAll() throws StreamParsingException;
}
