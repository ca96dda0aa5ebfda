package com.jalnoren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for the sign-in service of the registration dialogs (RegisterPresenter), which can't be
 * had here. Only its plain part: {@code POST /api/user/send_code} (phone) makes a six-digit code
 * for that phone and "sends" it by writing it to {@code signin/codes/PHONE} in the data folder;
 * {@code POST /api/user/register} (phone, password, code, device_id, platform, device_model)
 * registers the phone when the code is the one last sent to it, and refuses a phone already in
 * {@code signin/users.properties}. Answers {@code {"status":"1"|"0","info":MESSAGE}}.
 */
class SignInHandler implements HttpHandler {

    private final File folder;
    private final SecureRandom random = new SecureRandom();

    SignInHandler(File data) {
        folder = new File(data, "signin");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = StubServer.form(ex);
        String path = ex.getRequestURI().getPath();
        String phone = form.getOrDefault("phone", "");
        String answer;
        synchronized (this) {
            if (phone.isEmpty()) {
                answer = answer("0", "手机号不能为空");
            } else if (path.endsWith("/send_code")) {
                answer = sendCode(phone);
            } else if (path.endsWith("/register")) {
                answer = register(phone, form.getOrDefault("code", ""));
            } else {
                StubServer.send(ex, 404, "text/plain", "no such sign-in call");
                return;
            }
        }
        StubServer.send(ex, 200, "application/json; charset=utf-8", answer);
    }

    private String sendCode(String phone) throws IOException {
        File codes = new File(folder, "codes");
        codes.mkdirs();
        String code = String.format("%06d", random.nextInt(1000000));
        Files.write(new File(codes, phone).toPath(), code.getBytes(StandardCharsets.UTF_8));
        return answer("1", "验证码已发送");
    }

    private String register(String phone, String code) throws IOException {
        Properties users = new Properties();
        File usersFile = new File(folder, "users.properties");
        if (usersFile.isFile()) {
            try (Reader in = Files.newBufferedReader(usersFile.toPath(), StandardCharsets.UTF_8)) {
                users.load(in);
            }
        }
        if (users.containsKey(phone)) {
            return answer("0", "该手机号已注册，请使用密码登录");
        }
        File codeFile = new File(folder, "codes/" + phone);
        String sent = codeFile.isFile() ? new String(Files.readAllBytes(codeFile.toPath()), StandardCharsets.UTF_8).trim() : null;
        if (sent == null || !sent.equals(code)) {
            return answer("0", "验证码错误");
        }
        codeFile.delete();
        users.setProperty(phone, String.valueOf(System.currentTimeMillis() / 1000));
        folder.mkdirs();
        try (Writer out = Files.newBufferedWriter(usersFile.toPath(), StandardCharsets.UTF_8)) {
            users.store(out, "registered phones (phone=time in seconds)");
        }
        return answer("1", "注册成功");
    }

    private static String answer(String status, String info) {
        return "{\"status\":" + StubServer.quote(status) + ",\"info\":" + StubServer.quote(info) + "}";
    }
}
