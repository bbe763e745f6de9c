/*
 * Stand-in for the IC-card middleware behind com.welnotix.pkcs11.intf.jni.lib (a device: no card here).
 * It is a software card: an RSA private key, its certificate and PINs, named by Java system properties:
 *   jcic.card.key   PEM file of the RSA private key
 *   jcic.card.cert  PEM (or DER) file of its certificate
 *   jcic.card.pin1  the first (C7) PIN
 *   jcic.card.pin2  the second (C9) PIN; left unset, the card has one PIN and signs and decrypts
 *                   once its certificate is selected, without Login
 * Login checks both PINs. SignHash signs the given SHA-256 digest as PKCS#1 v1.5 with a DigestInfo;
 * GetPKCS1Data returns that signature. Decrypt3DESKey(encryptedKey, certSN) decrypts, with the private key,
 * the encrypted session key of the RecipientInfo for the card certificate (PKCS#1 v1.5), certSN being the
 * certificate's serial number; Get3DESKey returns it. All state is per process, like the real middleware.
 * Error codes: 0 OK, 1 no card, 2 wrong PIN, 3 not logged in, 4 not this card's certificate, 5 crypto error.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>
#include <openssl/rsa.h>
#include <openssl/bn.h>

static EVP_PKEY *card_key = NULL;
static X509 *card_cert = NULL;
static int logged_in = 0;
static int token_type = 0;
static char pin1[64], pin2[64];
static unsigned char result[1024];
static int result_len = 0;
static unsigned char des_key[1024];
static int des_key_len = 0;
static char *selected_b64 = NULL;
static char error_msg[256] = "OK";

static int fail(int code, const char *msg) {
	snprintf(error_msg, sizeof(error_msg), "%s", msg);
	return code;
}

static int ok(void) {
	strcpy(error_msg, "OK");
	return 0;
}

static int get_property(JNIEnv *env, const char *name, char *buf, size_t size) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
	buf[0] = 0;
	if (value == NULL) {
		return 0;
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return 1;
}

static jbyteArray to_bytes(JNIEnv *env, const unsigned char *data, int len) {
	jbyteArray ret = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, ret, 0, len, (const jbyte *) data);
	return ret;
}

/* the card is "inserted" when its key and certificate files can be read */
static int load_card(JNIEnv *env) {
	char keyFile[1024], certFile[1024];
	get_property(env, "jcic.card.key", keyFile, sizeof(keyFile));
	get_property(env, "jcic.card.cert", certFile, sizeof(certFile));
	get_property(env, "jcic.card.pin1", pin1, sizeof(pin1));
	get_property(env, "jcic.card.pin2", pin2, sizeof(pin2));
	EVP_PKEY_free(card_key);
	X509_free(card_cert);
	card_key = NULL;
	card_cert = NULL;
	FILE *f = fopen(keyFile, "r");
	if (f != NULL) {
		card_key = PEM_read_PrivateKey(f, NULL, NULL, NULL);
		fclose(f);
	}
	f = fopen(certFile, "rb");
	if (f != NULL) {
		card_cert = PEM_read_X509(f, NULL, NULL, NULL);
		if (card_cert == NULL) {
			rewind(f);
			card_cert = d2i_X509_fp(f, NULL);
		}
		fclose(f);
	}
	if (card_key == NULL || card_cert == NULL) {
		return fail(1, "No IC card (jcic.card.key / jcic.card.cert not readable)");
	}
	return ok();
}

static int can_use_key(void) {
	if (card_key == NULL || card_cert == NULL) {
		return fail(1, "No IC card");
	}
	if (!logged_in && pin2[0] != 0) {
		return fail(3, "IC card not logged in");
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniSetTokenType(JNIEnv *env, jobject obj, jint type) {
	token_type = type;
	return ok();
}

JNIEXPORT jint JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniGetCardStatus(JNIEnv *env, jobject obj) {
	return load_card(env);
}

JNIEXPORT jint JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniGetCardType(JNIEnv *env, jobject obj) {
	return card_cert == NULL ? fail(1, "No IC card") : ok();
}

JNIEXPORT jint JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniLogin(JNIEnv *env, jobject obj, jstring c7, jstring c9) {
	if (card_cert == NULL && load_card(env) != 0) {
		return 1;
	}
	const char *p1 = c7 == NULL ? NULL : (*env)->GetStringUTFChars(env, c7, NULL);
	const char *p2 = c9 == NULL ? NULL : (*env)->GetStringUTFChars(env, c9, NULL);
	int right = p1 != NULL && strcmp(p1, pin1) == 0 && (pin2[0] == 0 || (p2 != NULL && strcmp(p2, pin2) == 0));
	if (p1 != NULL) (*env)->ReleaseStringUTFChars(env, c7, p1);
	if (p2 != NULL) (*env)->ReleaseStringUTFChars(env, c9, p2);
	logged_in = right;
	return right ? ok() : fail(2, "PIN incorrect");
}

JNIEXPORT jint JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniSelectCert(JNIEnv *env, jobject obj, jint mask) {
	if (card_cert == NULL) {
		return fail(1, "No IC card");
	}
	unsigned char *der = NULL;
	int len = i2d_X509(card_cert, &der);
	free(selected_b64);
	selected_b64 = malloc(4 * ((len + 2) / 3) + 1);
	EVP_EncodeBlock((unsigned char *) selected_b64, der, len);
	OPENSSL_free(der);
	return ok();
}

JNIEXPORT jbyteArray JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniGetSelectedCertB64(JNIEnv *env, jobject obj) {
	const char *b64 = selected_b64 == NULL ? "" : selected_b64;
	return to_bytes(env, (const unsigned char *) b64, strlen(b64));
}

JNIEXPORT jint JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniSignHash(JNIEnv *env, jobject obj, jbyteArray hash) {
	if (can_use_key() != 0) {
		return can_use_key();
	}
	jsize len = (*env)->GetArrayLength(env, hash);
	jbyte *data = (*env)->GetByteArrayElements(env, hash, NULL);
	size_t sigLen = sizeof(result);
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(card_key, NULL);
	int done = ctx != NULL && len == 32 && EVP_PKEY_sign_init(ctx) > 0
			&& EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
			&& EVP_PKEY_CTX_set_signature_md(ctx, EVP_sha256()) > 0
			&& EVP_PKEY_sign(ctx, result, &sigLen, (unsigned char *) data, len) > 0;
	EVP_PKEY_CTX_free(ctx);
	(*env)->ReleaseByteArrayElements(env, hash, data, JNI_ABORT);
	result_len = done ? (int) sigLen : 0;
	return done ? ok() : fail(5, "SignHash failed");
}

JNIEXPORT jbyteArray JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniGetPKCS1Data(JNIEnv *env, jobject obj) {
	return to_bytes(env, result, result_len);
}

JNIEXPORT jint JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniDecrypt3DESKey(JNIEnv *env, jobject obj, jbyteArray enc, jbyteArray certSN) {
	if (can_use_key() != 0) {
		return can_use_key();
	}
	jsize snLen = (*env)->GetArrayLength(env, certSN);
	jbyte *sn = (*env)->GetByteArrayElements(env, certSN, NULL);
	BIGNUM *given = BN_bin2bn((unsigned char *) sn, snLen, NULL);
	BIGNUM *mine = ASN1_INTEGER_to_BN(X509_get_serialNumber(card_cert), NULL);
	int same = BN_cmp(given, mine) == 0;
	BN_free(given);
	BN_free(mine);
	(*env)->ReleaseByteArrayElements(env, certSN, sn, JNI_ABORT);
	if (!same) {
		return fail(4, "Not the certificate of this IC card");
	}
	jsize len = (*env)->GetArrayLength(env, enc);
	jbyte *data = (*env)->GetByteArrayElements(env, enc, NULL);
	size_t outLen = sizeof(des_key);
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(card_key, NULL);
	int done = ctx != NULL && EVP_PKEY_decrypt_init(ctx) > 0
			&& EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
			&& EVP_PKEY_decrypt(ctx, des_key, &outLen, (unsigned char *) data, len) > 0;
	EVP_PKEY_CTX_free(ctx);
	(*env)->ReleaseByteArrayElements(env, enc, data, JNI_ABORT);
	des_key_len = done ? (int) outLen : 0;
	return done ? ok() : fail(5, "Decrypt3DESKey failed");
}

JNIEXPORT jbyteArray JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniGet3DESKey(JNIEnv *env, jobject obj) {
	return to_bytes(env, des_key, des_key_len);
}

JNIEXPORT jint JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniLogout(JNIEnv *env, jobject obj) {
	logged_in = 0;
	return ok();
}

JNIEXPORT jbyteArray JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_jniGetErrorMsg(JNIEnv *env, jobject obj) {
	return to_bytes(env, (const unsigned char *) error_msg, strlen(error_msg));
}
