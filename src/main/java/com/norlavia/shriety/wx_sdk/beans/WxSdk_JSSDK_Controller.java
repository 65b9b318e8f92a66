/*
 * Serves the endpoints that WeChat web pages call. These return a signed JS-SDK configuration,
 * download an image chosen in the page, start a payment for the session user, and answer the
 * payment notification. Settings come from the shared WxsdkPropertiesConfigBean, and the access
 * token and jsapi ticket come from AccessTokenUtil and JsapiTicketUtil. Every endpoint carries
 * @CrossOrigin so pages served from other origins can call it.
 */
package com.norlavia.shriety.wx_sdk.beans;

import com.alibaba.fastjson.JSONObject;
import com.norlavia.shriety.wx_sdk.constant.WxsdkConstant;
import com.norlavia.shriety.wx_sdk.pojo.ReturnData;
import com.norlavia.shriety.wx_sdk.pojo.Userinfo;
import com.norlavia.shriety.wx_sdk.util.AccessTokenUtil;
import com.norlavia.shriety.wx_sdk.util.HttpClientUtil;
import com.norlavia.shriety.wx_sdk.util.JsapiTicketUtil;
import com.norlavia.shriety.wx_sdk.util.WxsdkSignUtils;
import com.github.wxpay.sdk.WXPayConstants;
import com.github.wxpay.sdk.WXPayInstance;
import com.github.wxpay.sdk.WXPayUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WxSdk_JSSDK_Controller {

	@Autowired
	private PropertiesConfig.WxsdkPropertiesConfigBean wxsdkPropertiesConfigBean;
	

	/**
	 * 
	 * url为实际网页url，不含'#'。
	 */
	@CrossOrigin
	@GetMapping("/n/wxsdk_jssdk_config")
	public String config(@RequestParam String url) {
		// Returns appId, timeStamp, nonceStr and signature for the page's JS-SDK config. The same
		// timestamp and nonce go into both the response and the signed string, so they must stay
		// identical.
		Map<String, String> data = new HashMap<String, String>();

		String timestamp = String.valueOf(WXPayUtil.getCurrentTimestamp());
		String nonceStr = WXPayUtil.generateNonceStr();

		data.put("appId", wxsdkPropertiesConfigBean.appid);
		data.put("timeStamp", timestamp);
		data.put("nonceStr", nonceStr);

		// Each signed field is passed as a name=value string; WxsdkSignUtils.generateSignature
		// joins them with "&" and decides the ordering and hashing.
		String[] s = new String[] {"noncestr=" + nonceStr, "jsapi_ticket=" + JsapiTicketUtil.ticket(), "timestamp=" + timestamp,
				"url=" + url };

		data.put("signature", WxsdkSignUtils.generateSignature(s, "&"));
		return JSONObject.toJSONString(data);
	}
	
	
	/**
	 * 从微信服务器下载图片并保存为png。
	 *
	 * @param media_id
	 * @return 保存的文件名，失败时为"0"
	 */
	@CrossOrigin
	@GetMapping("/n/wxsdk_jssdk_chooseImage")
	public String chooseImage(HttpSession session, @RequestParam String media_id) {
		// Without a save path the method returns a ReturnData error instead of the "0" failure
		// marker.
		if (StringUtils.isEmpty(wxsdkPropertiesConfigBean.camera_save_path)) {
			return new ReturnData(0, "请在properties中创建wechat.camera.save.path属性，用来存储拍照后所获得照片。").toString();
		}
		
		String r = "0";
		// media_id用作文件名，不允许包含路径
		if (media_id.contains("/") || media_id.contains("\\") || media_id.contains("..")) {
			return r;
		}
		try {
			String MediaGetUrl = "https://api.weixin.qq.com/cgi-bin/media/get?access_token=ACCESS_TOKEN&media_id=MEDIA_ID";
			// The access token is obtained through AccessTokenUtil.token() on every call and
			// substituted along with media_id.
			MediaGetUrl = MediaGetUrl
					.replace("ACCESS_TOKEN", AccessTokenUtil.token()).replace("MEDIA_ID", media_id);
			
			URL url = new URL(MediaGetUrl);
			URLConnection connection;
			// ISPROXY becomes true only where PropertiesConfig also built proxySettings, so
			// proxySettings is non-null in this branch.
			if (WxsdkConstant.ISPROXY) {
				connection = url.openConnection(
						new Proxy(Proxy.Type.HTTP, new InetSocketAddress(wxsdkPropertiesConfigBean.proxySettings.getProxy_ip(), wxsdkPropertiesConfigBean.proxySettings.getProxy_port())));
			} else {
				connection = url.openConnection();
			}
			// Connect and read share the same limit taken from HttpClientUtil.
			connection.setConnectTimeout(HttpClientUtil.CONNECT_TIME_OUT);
			connection.setReadTimeout(HttpClientUtil.CONNECT_TIME_OUT);
			BufferedImage image;
			// try-with-resources closes the stream before the file is written. ImageIO.read
			// returns null when no reader recognises the data, and that case becomes an
			// IOException so the method returns "0".
			try (InputStream inputStream = connection.getInputStream()) {
				image = ImageIO.read(inputStream);
			}
			if (image == null) {
				throw new IOException("Not an image: " + media_id);
			}
			// A slash is added only when missing: save path "/data/img" and media_id "abc" give
			// "/data/img/abc.png". The image is re-encoded as PNG whatever format was downloaded.
			String finalImagePath = (wxsdkPropertiesConfigBean.camera_save_path.endsWith("/") ?  wxsdkPropertiesConfigBean.camera_save_path : wxsdkPropertiesConfigBean.camera_save_path +"/") + media_id + ".png";
			System.out.println(finalImagePath);
			
			File file = new File(finalImagePath);
			File fileParent = file.getParentFile();
			// Missing parent directories are created first so the write has a place to go.
			if (!fileParent.exists()) {
				fileParent.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			
			// Overwrites any existing file of that name. The returned bare file name is reachable
			// under /images/ when AllHtmlsConfigurer mapped that path.
			ImageIO.write(image, "png", file);
			r = media_id+".png";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	
	
	
	/**
	 * 
	 * @param session
	 * @param body 此参数表示商品描述
	 * @param total_fee 总金额
	 * @return
	 * @throws Exception 
	 */
	@CrossOrigin
	@GetMapping("/n/wxsdk_jssdk_chooseWXPay")
	public String chooseWXPay(HttpSession session, @RequestParam String body, @RequestParam int total_fee) throws Exception {
		// Expects a Userinfo stored under USERINFO earlier in the session; without it the reply is
		// a "Session is null" error and no payment is created.
		Userinfo userinfo = (Userinfo) session.getAttribute("USERINFO");
		ReturnData returnData;
		if (userinfo == null) {
			returnData = new ReturnData(0, "Session is null");
		} else {
			// The description, the user's openid and total_fee as given are passed to
			// WXPayInstance.pay, whose ReturnData is sent back as a string.
			returnData = WXPayInstance.pay(body, userinfo.getOpenid(), total_fee);
		}
		
		return returnData.toString();
		
	}	
	

	
	@CrossOrigin
	@PostMapping("/n/pay/notify_url")
	public String notice(@RequestBody String bodyXml) throws Exception {
		// Parses the notification XML and checks its signature with the configured pay key using
		// HMAC-SHA256, printing the result together with the reported total_fee.
		Map<String, String> bodyXmlMap = WXPayUtil.xmlToMap(bodyXml);
        boolean isSignatureValid = WXPayUtil.isSignatureValid(bodyXmlMap, wxsdkPropertiesConfigBean.pay_key, WXPayConstants.SignType.HMACSHA256);
        String total_fee = bodyXmlMap.get("total_fee");
        System.out.println("是否一致:" + isSignatureValid + "，回调金额："+total_fee);
        
        
		
		// The reply is XML carrying return_code SUCCESS and return_msg OK.
		Map<String, String> data = new HashMap<String, String>();
		
		data.put("return_code", "SUCCESS");
		data.put("return_msg", "OK");
		
		return WXPayUtil.mapToXml(data);
		
		
	}

	
	
}
