import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the online score service (a game's server is not rebuilt here): keeps the scores
 * in memory on a port of this machine. The game's HTTP reaches it as a proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so the score URL in RaceCanvas stays as it is.
 * Run: java stubs/ScoreServer.java PORT
 */
public final class ScoreServer implements HttpHandler
{
   private static final String OK = "ss:OK";
   private static final String ERROR = "ss:ER";

   private final List<String[]> records = new ArrayList<String[]>(); // id, name, value, key, score
   // Ids go on from the start time, so a restarted stand-in gives none that a game has saved.
   private final int firstId = (int) (System.currentTimeMillis() / 1000);
   private HttpServer server;

   public static void main(String[] args) throws IOException
   {
      start(Integer.parseInt(args[0]));
   }

   public static ScoreServer start(int port) throws IOException
   {
      ScoreServer scores = new ScoreServer();
      scores.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      scores.server.createContext("/", scores);
      scores.server.start();
      return scores;
   }

   public void stop()
   {
      server.stop(0);
   }

   /** Stores a score as an upload would and returns its id. */
   public synchronized int add(String name, String value, String key, int score)
   {
      records.add(new String[] { String.valueOf(firstId + records.size()), name, value, key, String.valueOf(score) });
      return firstId + records.size() - 1;
   }

   public void handle(HttpExchange exchange) throws IOException
   {
      String query = exchange.getRequestURI().getRawQuery();
      String answer = (query != null && query.startsWith("a=0x")) ? answer(decode(query.substring(4)).split(",", -1)) : ERROR;
      byte[] body = answer.getBytes("ISO-8859-1");
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
   }

   /** Undoes the game's encoding: hex pairs, each XORed with the plain character before it (the length for the first). */
   static String decode(String hex)
   {
      int n = hex.length() / 2;
      StringBuilder plain = new StringBuilder();
      int key = n & 0xff;
      for (int i = 0; i < n; i++)
      {
         int c = (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key) & 0xff;
         plain.append((char) c);
         key = c;
      }
      return plain.toString();
   }

   private synchronized String answer(String[] q)
   {
      if (q[0].equals("valid") && q.length == 3)
      {
         return (q[1].trim().length() > 0 && q[2].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) ? OK : ERROR;
      }
      if (q[0].equals("add") && q.length == 5)
      {
         return OK + add(q[1], q[2], q[3], Integer.parseInt(q[4].trim()));
      }
      if (q[0].equals("synchronize") && q.length == 4)
      {
         StringBuilder list = new StringBuilder();
         for (String[] r : ranked(q[3]))
         {
            list.append(list.length() > 0 ? "|" : "").append(r[0]).append(',').append(r[1]).append(',').append(r[4]);
         }
         return OK + list;
      }
      if (q[0].equals("getpos"))
      {
         StringBuilder ranks = new StringBuilder();
         for (int i = 1; i < q.length; i++)
         {
            int rank = 0;
            for (String[] r : records)
            {
               if (r[0].equals(q[i])) rank = ranked(r[3]).indexOf(r) + 1;
            }
            ranks.append(i > 1 ? "," : "").append(rank);
         }
         return OK + ranks;
      }
      return ERROR;
   }

   /** The key's records, best score first. */
   private List<String[]> ranked(String key)
   {
      List<String[]> list = new ArrayList<String[]>();
      for (String[] r : records)
      {
         if (!r[3].equals(key)) continue;
         int at = 0;
         while (at < list.size() && Integer.parseInt(list.get(at)[4]) >= Integer.parseInt(r[4])) at++;
         list.add(at, r);
      }
      return list;
   }
}
