/*
 * Runs the whole application in a Spring test context and drives each job through MockMvc. The
 * HttpClient wechat sends requests through the WxServerStub process as a proxy, acting as the
 * visitor's browser or as a direct WeChat client. The same port is handed to the application as
 * application.network.proxy.port. Tests share the database, the session-less static caches and the
 * properties bean, so tests that rely on the jsapiticket table clear it first, and a test that
 * changes the bean restores it.
 */
package com.norlavia.shriety.wx_sdk.beans;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.github.wxpay.sdk.WXPayConstants;
import com.github.wxpay.sdk.WXPayUtil;
import com.norlavia.shriety.wx_sdk.constant.WxsdkConstant;
import com.norlavia.shriety.wx_sdk.pojo.Userinfo;
import com.norlavia.shriety.wx_sdk.util.AccessTokenUtil;
import com.norlavia.shriety.wx_sdk.util.JsapiTicketUtil;
import com.norlavia.shriety.wx_sdk.util.JsapiTicketUtilTemp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.ParseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Each job of the back end through the real application, with the stand-in for WeChat's servers
 * (stubs/WxServerStub.java) started as a child process on a free port.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class WxSdkJobsTest {
	/**
	 * Set once by startStub; every https URL it requests reaches the stub process through a
	 * CONNECT tunnel.
	 */
	static HttpClient wechat;

	@Autowired
	MockMvc mvc;
	@Autowired
	PropertiesConfig.WxsdkPropertiesConfigBean properties;
	@Autowired
	JdbcTemplate jdbc;

	/**
	 * Runs before the application context is built, so the proxy port is known before startup.
	 */
	@DynamicPropertySource
	static void startStub(DynamicPropertyRegistry registry) throws Exception {
		int port;
		// Binding port 0 gets a free port, which is released right away so the stub can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the stub as a single-file source program on the same JDK, with a path relative to
		// the working directory, so tests must run from the project root.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WxServerStub.java", String.valueOf(port)).inheritIO().start();
		// Kills the stub when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		// Polls every 200 ms until the port accepts a connection. It fails after 150 tries, about
		// 30 seconds, or at once if the process has died.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (IOException e) {
				assertTrue(tries < 150 && stub.isAlive(), "the stand-in did not start");
				Thread.sleep(200);
			}
		}
		wechat = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))).build();
		registry.add("application.network.proxy.port", () -> port);
	}

	String answer(RequestBuilder request) throws Exception {
		// Decodes the body as UTF-8 whatever charset the response declares.
		return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	String accessCheck(String signature) throws Exception {
		// A fixed timestamp and nonce let a test compute the expected signature itself.
		return answer(get(properties.authentication_path).param("signature", signature).param("timestamp", "1700000000")
				.param("nonce", "nonce").param("echostr", "echo"));
	}

	String notice(Map<String, String> notice) throws Exception {
		return answer(post("/n/pay/notify_url").contentType("text/xml;charset=UTF-8").content(WXPayUtil.mapToXml(notice)));
	}

	/** Opens a page under OAuth2 and goes through WeChat's authorize URL as the visitor's browser would. */
	MockHttpSession login() throws Exception {
		MockHttpSession session = new MockHttpSession();
		String authorize = mvc.perform(get("/index.html").session(session)).andReturn().getResponse().getRedirectedUrl();
		assertTrue(authorize.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + properties.appid
				+ "&redirect_uri=http%3A%2F%2Flocalhost%2Findex.html&response_type=code"), authorize);
		// The stub answers with a 302 whose Location is the page plus code and state. HttpClient
		// does not follow redirects by default, so the header can be read.
		String back = wechat.send(HttpRequest.newBuilder(URI.create(authorize)).build(), HttpResponse.BodyHandlers.discarding())
				.headers().firstValue("Location").orElseThrow();
		// The second request carries the code; the interceptor exchanges it for the user and
		// stores the user in this session.
		assertEquals(200, mvc.perform(get(back).session(session)).andReturn().getResponse().getStatus());
		return session;
	}

	@Test
	void startUpCollectsOauth2UrlsAndMasksSecrets() {
		// Both the menu JSON and the template JSON settings are expected to yield the same
		// $-wrapped URL.
		assertEquals(Set.of("$http://localhost:8080/index.html$"), WxsdkConstant.NEED_OAUTH2_URLS.get(WxsdkConstant.Needoauth2urlsEnum.menu_json));
		assertEquals(Set.of("$http://localhost:8080/index.html$"), WxsdkConstant.NEED_OAUTH2_URLS.get(WxsdkConstant.Needoauth2urlsEnum.template_json));
		// toString of the properties bean must reveal neither the app secret nor the token.
		assertFalse(properties.toString().contains(properties.appsecret) || properties.toString().contains(properties.authentication_token));
	}

	@Test
	void accessCheckAnswersEchostr() throws Exception {
		// Built the same way as WxsdkSignUtils.isCheckSignature: the three parts sorted, joined
		// with no separator, then hashed with SHA-1.
		String signature = DigestUtils.sha1Hex(Stream.of(properties.authentication_token, "1700000000", "nonce").sorted().collect(Collectors.joining()));
		assertEquals("echo", accessCheck(signature));
	}

	@Test
	void messageGoesToCallbackWhichRepliesWithItsContent() throws Exception {
		// The CDATA content holds < and a tag; it must come back as the same text after being
		// escaped on the way out.
		Map<String, String> reply = WXPayUtil.xmlToMap(answer(post(properties.authentication_path).contentType("text/xml;charset=UTF-8")
				.content("<xml><ToUserName><![CDATA[gh_account]]></ToUserName><FromUserName><![CDATA[user]]></FromUserName>"
						+ "<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[你好 <b>]]></Content></xml>")));
		assertEquals("你好 <b>", reply.get("Content"));
		assertEquals("user", reply.get("ToUserName"));
		assertEquals("gh_account", reply.get("FromUserName"));
	}

	@Test
	void oauth2PagePutsWechatUserIntoSession() throws Exception {
		assertNotNull(((Userinfo) login().getAttribute("USERINFO")).getOpenid());
	}

	@Test
	void chooseImageSavesWechatMediaAsPng() throws Exception {
		// A 3x2 BMP with one red pixel at (1,1) checks that pixels survive the conversion to PNG.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xff0000);
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(image, "bmp", bmp);
		// Uploads straight to the stub using the application's cached access token, so the stub
		// accepts the token and later serves the media for it.
		String upload = wechat.send(HttpRequest.newBuilder(URI.create("https://api.weixin.qq.com/cgi-bin/media/upload?type=image&access_token=" + AccessTokenUtil.token()))
				.POST(HttpRequest.BodyPublishers.ofByteArray(bmp.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
		String mediaId = JSON.parseObject(upload).getString("media_id");
		// The endpoint is expected to answer with the saved file name, which is then served under
		// /images.
		assertEquals(mediaId + ".png", answer(get("/n/wxsdk_jssdk_chooseImage").param("media_id", mediaId)));
		byte[] png = mvc.perform(get("/images/" + mediaId + ".png")).andReturn().getResponse().getContentAsByteArray();
		// Masking to 24 bits drops the alpha byte that getRGB adds; for example, 0xffff0000
		// becomes 0xff0000.
		assertEquals(0xff0000, ImageIO.read(new ByteArrayInputStream(png)).getRGB(1, 1) & 0xffffff);
	}

	@Test
	void jssdkConfigIsSignedWithTheStoredTicket() throws Exception {
		// Emptying the table forces the request to fetch and store a new ticket.
		jdbc.update("DELETE FROM jsapiticket");
		String url = "http://localhost:8080/index.html?a=1";
		JSONObject config = JSON.parseObject(answer(get("/n/wxsdk_jssdk_config").param("url", url)));
		String ticket = jdbc.queryForObject("SELECT ticket FROM jsapiticket", String.class);
		// The JS-SDK signature is SHA-1 over the four fields in this fixed order with & between
		// them, using the stored ticket and the nonceStr and timeStamp from the answer.
		assertEquals(DigestUtils.sha1Hex("jsapi_ticket=" + ticket + "&noncestr=" + config.getString("nonceStr") + "&timestamp="
				+ config.getString("timeStamp") + "&url=" + url), config.getString("signature"));
		assertEquals(properties.appid, config.getString("appId"));
	}

	@Test
	void inMemoryTicketIsFetchedOnceAndKept() throws Exception {
		String ticket = JsapiTicketUtilTemp.ticket();
		// The stub hands out one ticket per access token, so asking it again with the same cached
		// token shows which ticket was issued.
		String issued = wechat.send(HttpRequest.newBuilder(URI.create("https://api.weixin.qq.com/cgi-bin/ticket/getticket?type=jsapi&access_token="
				+ AccessTokenUtil.token())).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertEquals(JSON.parseObject(issued).getString("ticket"), ticket);
		// assertSame requires the very same String object, which shows the second call did not
		// fetch again.
		assertSame(ticket, JsapiTicketUtilTemp.ticket());
	}

	@Test
	void payPlacesUnifiedOrderAndSignsItForJsapi() throws Exception {
		MockHttpSession session = login();
		JSONObject answer = JSON.parseObject(answer(get("/n/wxsdk_jssdk_chooseWXPay").session(session).param("body", "test").param("total_fee", "1")));
		assertEquals(1, answer.getIntValue("code"), answer.toString());
		Map<String, String> data = JSON.parseObject(answer.getString("data"), new TypeReference<Map<String, String>>() {});
		// package carries the prepay_id from the unified order.
		assertTrue(data.get("package").startsWith("prepay_id=wx"));
		assertEquals("HMAC-SHA256", data.get("signType"));
		// generateSignature skips only a key named sign, so paySign must be removed before the
		// signature is recomputed over the rest.
		String paySign = data.remove("paySign");
		assertEquals(WXPayUtil.generateSignature(data, properties.pay_key, WXPayConstants.SignType.HMACSHA256), paySign);
		// Without proxy settings the order goes to WeChat Pay directly, which this machine can't reach.
		PropertiesConfig.ProxySettings proxySettings = properties.proxySettings;
		// The shared bean is put back in finally, so later tests keep the proxy even if the
		// assertion fails.
		properties.proxySettings = null;
		try {
			String direct = answer(get("/n/wxsdk_jssdk_chooseWXPay").session(session).param("body", "test").param("total_fee", "1"));
			// The error answer should name the pay host, showing the failure came from the direct
			// call.
			assertTrue(direct.contains("api.mch.weixin.qq.com"), direct);
		} finally {
			properties.proxySettings = proxySettings;
		}
	}

	@Test
	void payNoticeIsCheckedAndAnsweredWithSuccess(CapturedOutput output) throws Exception {
		// Copied into a HashMap because Map.of is immutable and sign is added next.
		Map<String, String> notice = new HashMap<>(Map.of("appid", properties.appid, "out_trade_no", "order1", "total_fee", "1", "result_code", "SUCCESS"));
		notice.put("sign", WXPayUtil.generateSignature(notice, properties.pay_key, WXPayConstants.SignType.HMACSHA256));
		assertEquals("SUCCESS", WXPayUtil.xmlToMap(notice(notice)).get("return_code"));
		// The application logs whether the signature matched, along with the amount.
		assertTrue(output.getOut().contains("是否一致:true，回调金额：1"));
	}

	@Test
	void wrongSignaturesAreRefused(CapturedOutput output) throws Exception {
		// A wrong access-check signature gets an empty body instead of echostr.
		assertEquals("", accessCheck("0000000000000000000000000000000000000000"));
		// A notice with a bad sign still gets an answer, but is logged as not matching.
		notice(Map.of("out_trade_no", "order2", "total_fee", "2", "sign", "0000"));
		assertTrue(output.getOut().contains("是否一致:false，回调金额：2"));
	}

	@Test
	void oddNumberOfDollarsInJsonSettingsFails() {
		// A $ without a partner is expected to be rejected with ParseException.
		assertThrows(ParseException.class, () -> new Initcheckup().collectOauth2Urls("{\"url\":\"$http://localhost/a.html\"}", WxsdkConstant.Needoauth2urlsEnum.menu_json));
	}

	@Test
	void ticketRowIsReusedUntilItExpires() {
		long now = System.currentTimeMillis();
		jdbc.update("DELETE FROM jsapiticket");
		// A row valid for another minute must be returned unchanged. Once its expiry is moved into
		// the past, the next call must fetch a new ticket and store a row that is still valid.
		jdbc.update("INSERT INTO jsapiticket (ticket, expiresin) VALUES (?, ?)", "stored", now + 60000);
		assertEquals("stored", JsapiTicketUtil.ticket());
		jdbc.update("UPDATE jsapiticket SET expiresin = ?", now - 1);
		String fetched = JsapiTicketUtil.ticket();
		assertNotEquals("stored", fetched);
		assertEquals(fetched, jdbc.queryForObject("SELECT ticket FROM jsapiticket WHERE expiresin > ?", String.class, now));
	}

	@Test
	void chooseImageAnswersZeroOnPathOrUnknownMedia() throws Exception {
		// A media_id containing a path part and one the stub does not know both yield 0.
		assertEquals("0", answer(get("/n/wxsdk_jssdk_chooseImage").param("media_id", "../pom")));
		assertEquals("0", answer(get("/n/wxsdk_jssdk_chooseImage").param("media_id", "unknown")));
	}

	@Test
	void payAnswersCodeZeroWithoutUserOrOnRefusal() throws Exception {
		assertEquals("{\"code\":0,\"data\":\"Session is null\"}", answer(get("/n/wxsdk_jssdk_chooseWXPay").param("body", "test").param("total_fee", "1")));
		// A total_fee of 0 is refused by the unified order, and the reason returned names
		// total_fee.
		JSONObject refused = JSON.parseObject(answer(get("/n/wxsdk_jssdk_chooseWXPay").session(login()).param("body", "test").param("total_fee", "0")));
		assertEquals(0, refused.getIntValue("code"));
		assertTrue(refused.getString("data").contains("total_fee"), refused.toString());
	}
}
