/*
 * Yields each port of an inclusive range once, in rising order: "8000-8002" gives 8000, 8001, 8002
 * and "9000" gives only 9000.
 */
package com.jaltatia.util.iterator;

/**
 * Walks a port range given as "low-high" (or a single port) once.
 */
public class PortIterator {
   private final int _low;
   private final int _high;
   private int _next;

   public PortIterator(String range) {
      int dash = range.indexOf('-');
      _low = Integer.parseInt((dash < 0 ? range : range.substring(0, dash)).trim());
      // A reversed range like "9-5" is empty from the start, and non-numeric parts throw
      // NumberFormatException.
      _high = dash < 0 ? _low : Integer.parseInt(range.substring(dash + 1).trim());
      _next = _low;
   }

   public boolean hasNext() {
      return _next <= _high;
   }

   public int next() {
      if (!hasNext())
         throw new java.util.NoSuchElementException(toString());
      return _next++;
   }

   public String toString() {
      return "PortIterator[" + _low + "-" + _high + ", next=" + _next + "]";
   }
}
