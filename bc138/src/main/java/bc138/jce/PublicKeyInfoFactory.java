/*
 * Converts a public asymmetric key parameter into an X.509 SubjectPublicKeyInfo structure. Only
 * RSA keys are handled; a private key or any other key class is rejected with an Exception.
 */
package bc138.jce;

import bc138.asn1.DERNull;
import bc138.asn1.pkcs.PKCSObjectIdentifiers;
import bc138.asn1.x509.AlgorithmIdentifier;
import bc138.asn1.x509.RSAPublicKeyStructure;
import bc138.asn1.x509.SubjectPublicKeyInfo;
import bc138.crypto.params.AsymmetricKeyParameter;
import bc138.crypto.params.RSAKeyParameters;

public class PublicKeyInfoFactory {
	public static SubjectPublicKeyInfo CreateSubjectPublicKeyInfo(
			AsymmetricKeyParameter key) throws Exception {
		if (key.isPrivate())
			throw new Exception("Private key passed - public key expected.");

		if (key instanceof RSAKeyParameters) {
			RSAKeyParameters _key = (RSAKeyParameters) key;

			if (_key.isPrivate())
				throw new Exception("Private RSA Key provided.");

			// The algorithm identifier is rsaEncryption with an explicit NULL parameter, and the
			// key body is the ASN.1 form of the modulus and public exponent.
			SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
							new DERNull()),
					new RSAPublicKeyStructure(_key.getModulus(), _key
							.getExponent()).toASN1Object());

			return info;
		}
		{
			throw new Exception("Class provided no convertable:"
					+ key.getClass().getName());
		}
	}
}
