// Stand-in for the weather web service that ZentaliaWeatherWidget.getweather queries; no machine
// here reaches the real one. Plain JDK, bound to 127.0.0.1. Start: java stubs/WeatherApi.java PORT FILE
// and point the app at it with the system property weatherapi=http://127.0.0.1:PORT.
// It serves /v1/forecast.json?days=D&q=LAT,LON and /v1/current.json?q=LAT,LON and ignores the key.
// Dates and hours come from this machine's clock and time zone; the weather comes from FILE:
// a "sunrise=07:12 AM" line, a "sunset=04:31 PM" line, then weather lines
// "temp_c wind_kph wind_degree humidity chance_of_rain chance_of_snow code"; line h mod N serves
// hour h of every day, and the current conditions are the current hour's.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class WeatherApi {

  static String sunrise = "07:00 AM";
  static String sunset = "07:00 PM";
  static List<String[]> lines = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    for (String line : Files.readAllLines(Paths.get(args[1]))) {
      line = line.trim();
      if (line.startsWith("sunrise=")) {
        sunrise = line.substring(8);
      } else if (line.startsWith("sunset=")) {
        sunset = line.substring(7);
      } else if (line.length() > 0) {
        lines.add(line.split("\\s+"));
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/v1/forecast.json", exchange -> reply(exchange, true));
    server.createContext("/v1/current.json", exchange -> reply(exchange, false));
    server.start();
    System.out.println("WeatherApi listening on http://127.0.0.1:" + args[0]);
  }

  static String query(HttpExchange exchange, String name, String s) {
    String q = exchange.getRequestURI().getRawQuery();
    if (q != null) {
      for (String pair : q.split("&")) {
        if (pair.startsWith(name + "=")) {
          return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
      }
    }
    return s;
  }

  // w: temp_c wind_kph wind_degree humidity chance_of_rain chance_of_snow code
  static String hour(LocalDate date, int h) {
    String[] w = lines.get(h % lines.size());
    return "{\"time\":\"" + date + " " + String.format("%02d", h) + ":00\",\"temp_c\":" + w[0]
        + ",\"condition\":{\"code\":" + w[6] + "},\"wind_kph\":" + w[1] + ",\"wind_degree\":" + w[2]
        + ",\"chance_of_rain\":" + w[4] + ",\"chance_of_snow\":" + w[5] + "}";
  }

  static void reply(HttpExchange exchange, boolean forecast) throws IOException {
    String[] q = query(exchange, "q", "0,0").split(",");
    LocalDateTime now = LocalDateTime.now();
    String[] w = lines.get(now.getHour() % lines.size());
    StringBuilder json = new StringBuilder();
    json.append("{\"location\":{\"lat\":").append(q[0].trim()).append(",\"lon\":").append(q[1].trim())
        .append(",\"localtime_epoch\":").append(System.currentTimeMillis() / 1000).append("},");
    json.append("\"current\":{\"temp_c\":").append(w[0]).append(",\"condition\":{\"code\":").append(w[6])
        .append("},\"wind_kph\":").append(w[1]).append(",\"wind_degree\":").append(w[2])
        .append(",\"humidity\":").append(w[3]).append("}");
    if (forecast) {
      json.append(",\"forecast\":{\"forecastday\":[");
      int days = Integer.parseInt(query(exchange, "days", "1"));
      for (int d = 0; d < days; d++) {
        LocalDate date = now.toLocalDate().plusDays(d);
        json.append(d == 0 ? "" : ",").append("{\"date\":\"").append(date)
            .append("\",\"astro\":{\"sunrise\":\"").append(sunrise).append("\",\"sunset\":\"").append(sunset)
            .append("\"},\"hour\":[");
        for (int h = 0; h < 24; h++) {
          json.append(h == 0 ? "" : ",").append(hour(date, h));
        }
        json.append("]}");
      }
      json.append("]}");
    }
    json.append("}");
    byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
