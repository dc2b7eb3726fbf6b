/*
 * A stand-in for the wallet's payment gateway, which can't be had here: token and pay on the merchants and
 * wallets of a properties file; it prints the OTP SMS. Start: java stubs/Gateway.java [port] [data file]
 */
import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Gateway {
    static final Properties data = new Properties();
    /** Issued, unused tokens: msisdn, OTP, amount. */
    static final Map<String, String[]> tokens = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7979;
        data.load(new FileReader(args.length > 1 ? args[1] : "stubs/gateway.properties", UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> request = new HashMap<>();
            Matcher field = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"")
                    .matcher(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            while (field.find()) {
                request.put(field.group(1), field.group(2).replaceAll("\\\\(.)", "$1"));
            }
            String authorization = exchange.getRequestHeaders().getOrDefault("Authorization", List.of("")).get(0);
            request.put("credentials", new String(Base64.getDecoder().decode(authorization.replace("Basic ", "")), UTF_8));
            byte[] body = (exchange.getRequestURI().getPath().equals("/token") ? token(request) : pay(request))
                    .getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Gateway stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    static String token(Map<String, String> request) {
        String msisdn = request.get("msisdn");
        String amount = request.getOrDefault("amount", "");
        String failure = !request.get("credentials").equals(data.getProperty("merchant." + request.get("merchantCode")))
                ? "Invalid merchant credentials."
                : !amount.matches("\\d+(\\.\\d+)?") || new BigDecimal(amount).signum() <= 0 ? "Invalid amount."
                : data.getProperty("wallet." + msisdn) == null ? "No wallet for this number." : null;
        if (failure != null) {
            return "{\"result\":false,\"message\":\"" + failure + "\"}";
        }
        String token = UUID.randomUUID().toString();
        String otp = String.format("%06d", new SecureRandom().nextInt(1000000));
        tokens.put(token, new String[] {msisdn, otp, amount});
        System.out.println("SMS to " + msisdn + ": your OTP is " + otp);
        return "{\"result\":true,\"token\":\"" + token + "\"}";
    }

    static String pay(Map<String, String> request) {
        String[] issued = tokens.getOrDefault(request.get("token"), new String[] {null, null, "0"});
        String[] wallet = data.getProperty("wallet." + issued[0], ":0").split(":");
        BigDecimal balance = new BigDecimal(wallet[1]).subtract(new BigDecimal(issued[2]));
        int statusCode = issued[0] == null || !issued[0].equals(request.get("msisdn")) ? 1
                : !issued[1].equals(request.get("otp")) ? 2 : !wallet[0].equals(request.get("pin")) ? 3
                : balance.signum() < 0 ? 4 : 0;
        String referenceId = statusCode == 0 ? UUID.randomUUID().toString() : "";
        if (statusCode == 0) {
            tokens.remove(request.get("token"));
            data.setProperty("wallet." + issued[0], wallet[0] + ":" + balance);
            System.out.println("Paid " + issued[2] + " from " + issued[0] + ", balance " + balance + ", reference "
                    + referenceId);
        }
        return "{\"statusCode\":" + statusCode + ",\"statusDescription\":\"" + new String[] {"Payment successful.",
                "Invalid token.", "Wrong OTP.", "Wrong PIN.", "Insufficient balance."}[statusCode]
                + "\",\"referenceId\":\"" + referenceId + "\"}";
    }
}
