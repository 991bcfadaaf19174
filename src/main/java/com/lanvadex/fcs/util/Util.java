/*
 * Parses rtmp and rtmpt address strings into a small URI record with protocol, host, port and
 * application, and prints byte arrays as hex rows with a text column.
 */
package com.lanvadex.fcs.util;

public class Util {

    
   public static class URI implements Cloneable {
      public String proto;
      public String host;
      public int port = -1;
      public String app;
      /**
       * Null host and default port are left out: proto rtmp, app x and no host print as rtmp:/x.
       */
      public String toString() {
         String result = proto + ":"; 
        result += (host  == null ? "": ("//" + host));
        result += (port == -1 ? "" : (":" + port));
        result += ("/" + app);
        return result;
      }
      /**
       * Two null protocols count as equal, and one null against one set does not; the other fields
       * are compared the same way.
       */
      public boolean equals(Object o) {
        if(!(o instanceof URI)) 
            return false;
        URI u = (URI)o;
        if (proto!= null && u.proto != null) {
            if (!proto.equals(u.proto)) {
                return false;
            }
        }
        else if (proto != null || u.proto != null)
            return false;
        return equalsIgnoreProto(u);
     }

        public boolean equalsIgnoreProto(URI u) {
            if (host!= null && u.host != null) {
                if (!host.equals(u.host)) {
                    return false;
                }
            }
            else if (host != null || u.host != null)
                return false;
            if (port != u.port)
                return false;
            if (app!= null && u.app != null) {
                if (!app.equals(u.app)) {
                    return false;
                }
            }
            else if (app!= null || u.app != null)
                return false;
            return true;
        }
   }
    
   public static URI parseURI(String uristr) {
      String[] splits = split(uristr, ":");
      if (splits == null) return null;
      if (splits[0].equals("rtmp") || splits[0].equals("rtmpt")) {
        URI uri = new URI();
        uri.proto = splits[0];
        uristr = splits[1].substring(1);
        if (uristr.startsWith("//")) {
            // look for host name as in "//localhost:3422/app"
            splits = split(uristr, ":");
            if (splits != null) {
                // The first part is //localhost, so dropping two characters leaves localhost, and
                // the rest is :1935/app.
                uri.host = splits[0].substring(2); 
                uristr = splits[1];
            } else {
                // With no port, as in //host/app, the host runs up to the first slash and the rest
                // keeps that slash.
                splits = split(uristr.substring(2), "/");
                if (splits != null) {
                    uri.host = splits[0];
                    uristr = splits[1];
                } 
            }
        }
        if (uristr.startsWith(":")) {
            // look for "portno/app"
            splits = split(uristr.substring(1), "/");
            if (splits != null) {
                try {
                    uri.port = Integer.parseInt(splits[0]);
                } catch(NumberFormatException e) {
 
                }
                uristr = splits[1];
            }
        }
        // Whatever is left must begin with a slash, and everything after it becomes the
        // application name.
        if (!uristr.startsWith("/")) return null;
        uri.app = uristr.substring(1);
        return uri;
      } else {
         return null;
      }
   }
   
   
   /**
    * Returns null if the separator is absent; otherwise the second element starts with the
    * separator.
    */
   public static String[] split(String string, String sep) {
      int pos = string.indexOf(sep);
      if (pos < 0) return null;
      return new String[] {string.substring(0, pos), string.substring(pos)};
   }
   
   
   public static void dump(byte[] bytes, int nbytes) {
      final int NCHARS = 16;
      StringBuffer sb = new StringBuffer(2 * bytes.length);
      int k = 0;   
      // Rows hold 16 bytes, each printed as two lower-case hex digits.
      for (int i=0; i<nbytes; ++i) {
         String s = Integer.toString(bytes[i] & 0xFF, 16);
         if (s.length() < 2) s = "0" + s;
         sb.append(s + " ");
         if ((i % NCHARS) == NCHARS-1 || i == nbytes-1) {
            // k is the start of the current row: at i = 20 it is 16, so bytes 16 to 20 go in the
            // text column.
            k = i/NCHARS * NCHARS;
            if (k >= 0) {
               // Adds three spaces per missing byte to line up a short last row's text column,
               // plus one group on every row.
               for (int n=0; n<NCHARS-(i % NCHARS); ++n) {
                  sb.append("   ");
               }
               sb.append(" |" + toText(bytes, k, i-k+1) + "\n");
            }
         }
      }
      System.out.println(sb);
   }
   
   
   public static String toText(byte[] bytes, int offset, int length) {         
      StringBuffer sb = new StringBuffer(length);
      for (int j=offset; j<offset+length; ++j) {
         char c = '.';
         try {
            char[] cs = new String(bytes, j, 1, "US-ASCII").toCharArray();
            // Only letters, digits, underscore and dollar are shown; any other byte, including
            // non-ASCII values, appears as a dot.
            if (Character.isJavaIdentifierStart(cs[0]) || Character.isDigit(cs[0])) {
               c = cs[0];
            }
         } catch (Exception x) {
            c = '?';
         }
         sb.append(c);           
      }
      return sb.toString();
   }
}
