/*
 * Recovers PFX file rules from a Base64 string. getPfxInfo decodes the string and
 * Triple-DES-decrypts it under a key taken from a SHA-256 digest of a fixed password, then has
 * getRules parse the UTF-8 text into Rule objects with placeholders filled in. It then checks each
 * rule's file on disk and returns one Rule carrying the combined text of all rules.
 */
package com.welnotix;

import bc138.crypto.CryptoMethod;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CertRule
{
     /**
      * 取得安全的Hash結果.
      *
      * @param s 欲計算的資料內容.
      * @return SHA256/byte[]  Hash結果
      * @throws NoSuchAlgorithmException
      */
     private byte[] getSha256(byte[] s) throws NoSuchAlgorithmException
     {
          MessageDigest sha = MessageDigest.getInstance("SHA-256");
          sha.update(s);

          return sha.digest();
     }

     /**
      * byte[]進行3DES解密.
      * @param cipherBytes 欲解密的資料
      * @param key 金鑰來源, 取前24 bytes
      * @return byte[] 解密後的結果
      * @throws Exception
      */

     private byte[] decode3DES(byte[] cipherBytes, byte[] key) throws Exception
     {
          // SHA-256 yields 32 bytes, so the first 24 form the three 8-byte DES keys; a shorter key
          // makes arraycopy throw.
          byte[] keyBytes = new byte[24];
          System.arraycopy(key, 0, keyBytes, 0, 24);

          SecretKey keySpec = new SecretKeySpec(keyBytes, "DESede");
          IvParameterSpec iv = new IvParameterSpec(new byte[8]);
          Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
          decipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

          return decipher.doFinal(cipherBytes);
     }

     /**
      * get rules from the decoded info
      */
     private ArrayList getRules(byte[] content, String cn, String userHome) throws Exception
     {
          InputStream is = null;
          BufferedReader br = null;
          ArrayList ruleList = new ArrayList();

          try
          {
               is = new ByteArrayInputStream(content);
               br = new BufferedReader(new InputStreamReader(is, "utf-8"));
               String temp = null;
               while((temp = br.readLine()) != null)
               {
                    // Starting at index 1 skips text before the first "//" on a line, and empty
                    // segments between consecutive separators are ignored.
                    String[] strs = temp.split("//");
                    for(int i = 1; i < strs.length; i++)
                    {
                         String str = strs[i];
                         if(!str.equals(""))
                         {
                              // A segment with no ",KU=" makes indexOf return -1, so substring
                              // throws StringIndexOutOfBoundsException and the whole parse ends.
                              String rule = str.substring(0, str.indexOf(",KU="));
                              String fullPath = str.substring(str.indexOf(",PATH=") + ",PATH=".length());
                              // Splitting at the last backslash keeps it in the directory part:
                              // C:\dir\%ID%.pfx gives path C:\dir\ and file name %ID%.pfx, which
                              // becomes A123.pfx for cn A123.
                              int pos3 = fullPath.lastIndexOf("\\");
                              String path = fullPath.substring(0, pos3 + 1);
                              String fileName = fullPath.substring(pos3 + 1);
                              // The user home is used as a regex replacement, where a backslash is
                              // an escape, so each backslash is doubled first to come out single;
                              // C:\Users\a stays C:\Users\a in the path.
                              Rule r = new Rule(rule, path.replaceAll("%USERPROFILE%", userHome.replaceAll("\\\\", "\\\\\\\\")), fileName.replaceAll("%ID%", cn));
                              System.out.println("rule = " + r.toString());
                              ruleList.add(r);
                         }
                    }
               }
          }
          finally
          {
               try
               {
                    if(br != null)
                    {
                         br.close();
                    }
               }
               catch(Exception ex)
               {
               }

               try
               {
                    if(is != null)
                    {
                         is.close();
                    }
               }
               catch(Exception ex)
               {
               }
          }

          return ruleList;
     }

     /**
      * Gets the PFX file path info from the encrypted rule info.
      *
      * @param id The ID on cert.
      * @param b64EncStr The Base64 encoded, encrypted rule info.
      * @param userHome User home of OS.
      * @return The matching rule, or a rule with empty path if no file exists.
      * @throws Exception
      */
     public String getPfxInfo(String id, String b64EncStr, String userHome) throws Exception
     {
          String pw = "RULE_PASSWORD_PLACEHOLDER";

          byte[] encData = CryptoMethod.base64Decode(b64EncStr);
          byte[] plain = decode3DES(encData, getSha256(pw.getBytes()));
          ArrayList ruleList = getRules(plain, id, userHome);
          Rule match = null;
          // Every parsed rule is added, matched or not; rules A and B with id X give
          // //A,S_CN=X//B,S_CN=X//.
          StringBuffer ruleAll = new StringBuffer("//");

          for(int i = 0; i < ruleList.size(); i++)
          {
               Rule r = (Rule)ruleList.get(i);
               ruleAll.append(r.getRule()).append(",S_CN=").append(id).append("//");
               String filePath = r.getPath() + r.getFilename();

               // A later existing file replaces an earlier match, so the last rule in parse order
               // whose file exists and is not a directory wins.
               if(CryptoMethod.localPathExist(filePath) && !CryptoMethod.localFileIsDirectory(filePath))
               {
                    match = r;
               }
               else
               {
                    System.out.println("file not found: " + filePath);
               }
          }

          // With no match, the result is a new Rule with empty path and file name; otherwise the
          // match keeps its path but takes the combined text.
          if(match == null)
          {
               match = new Rule(ruleAll.toString(), "", "");
          }
          else
          {
               match.setRule(ruleAll.toString());
          }

          return match.toString();
     }
}
