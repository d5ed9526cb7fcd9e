/*
 * Converts between text and Base64 with Apache Commons Codec. The string methods encode the text
 * as UTF-8 before converting, and give back the input when UTF-8 is not supported. The byte
 * methods use the platform's default charset for the Base64 text.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
* 字符串编码转换的实现方法
* base64编码与解码
*
*/

public class Base64Util {
  //将 BASE64 编码的字符串 base64Str 进行解码

  public static String base64Decoder(String base64Str) {
      // A null input gives an empty string. For example "aGk=" decodes to "hi".
      String decodeStr="";
      if(base64Str!=null){
         
        try {
          decodeStr = new String(Base64.decodeBase64(base64Str.getBytes("UTF-8")),"UTF-8");
        } catch (UnsupportedEncodingException e) {
          //编码不受支持时直接返回原字符串
          
          e.printStackTrace();
          
          // Returning the input unchanged means a caller can't tell a failure apart from a plain,
          // undecoded string.
          return base64Str;
          
        }
      }
      return decodeStr;
  }

  //base64编码
  public static String base64Encoder(String str) {
      byte[] bytes = null;
      String encodedStr="";
        try {
          bytes = str.getBytes("UTF-8" );
          // For example "hi" becomes "aGk=". The output is ASCII, so it reads back the same in
          // UTF-8.
          encodedStr= new String(Base64.encodeBase64(bytes), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          
          e.printStackTrace();
          
        return str;
        }

        return encodedStr;
    }
  
  public static String jsonObjToBase64Str(JSONObject obj) {
	  // Encodes the object's JSON text, which base64Decoder turns back into the same string.
	  return base64Encoder(obj.toString());
  }
  
  /**
   * base64 decode
   */
  public static byte[] base64DecodeToBytes(String input) {
    // getBytes() with no argument uses the platform default charset.
    return Base64.decodeBase64(input.getBytes());
  }
  /**
   * base64 encode
   */
  public static String bytesToBase64EncodeString(byte[] input) {
   byte[] bytes = Base64.encodeBase64(input);
   return new String(bytes);
  }
  
  public static void main(String[] args) throws IOException {
  }

}
