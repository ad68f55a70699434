/*
 * Reads a file made of a fixed header and a Base64 body, decodes the body and checks it as PKCS#7
 * signed data with CertJ against the root certificates in the running JVM's cacerts keystore. When
 * at least one embedded certificate chains to a root, the signed content is kept and the
 * certificates found inside it are added to an in-memory certificate database. The fields
 * objCertJ, objDatabase and abVerifiedContent are set only by verify, so load or verify must
 * finish before getX509Certificates, getTrustedDatabase or getVerifiedContent return anything
 * useful. main loads a file named on the command line and prints each certificate.
 */
package com.lanretro.gfs;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs7.ContentInfo;
import com.rsa.certj.pkcs7.Data;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.certj.pkcs7.SignerInfo;
import com.rsa.certj.provider.db.MemoryDB;
import com.rsa.certj.provider.path.PKIXCertPath;
import com.rsa.certj.provider.revocation.CRLCertStatus;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.xml.Base64Transformer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

class GfsLOTSFile {
    ////////////////////////////////////////////////////////////////////////////
    public static final int LOTS_FILE_CURRENT_VERSION_MAJOR = 1;
    public static final int LOTS_FILE_CURRENT_VERSION_MINOR = 0;
    public static final String LOTS_FILE_SYMANTEC_VERSION_LABEL = "SYMLOTS";
    public static final int LOTS_FILE_SYMANTEC_VERSION_LABEL_LENGTH = LOTS_FILE_SYMANTEC_VERSION_LABEL.length();
    public static final int LOTS_CONTENT_SIZE_MAX = 5 * 1024 * 1024; // 5 megabytes

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    GfsLOTSFile(String strFileName) {
        this.strFileName = strFileName;
    }

    GfsLOTSFile(String strFileName, boolean bRootCheck) {
        this.strFileName = strFileName;
        bCheckRoot = bRootCheck;
    }

    public void load() throws BadDataException, FileIoException {
        String strMethodName = "GfsLOTSFile::load()";

        // The try-with-resources closes the file stream on every exit; the File object is only
        // used to get the file length.
        try (FileInputStream objFileInputStream = new FileInputStream(strFileName)) {
            File objFile = new File(strFileName);
            DataInputStream objDataInputStream = new DataInputStream(objFileInputStream);

            /////////////////////////////
            // Verify LOTS label and version
            byte[] abyteDataLabel = new byte[LOTS_FILE_SYMANTEC_VERSION_LABEL_LENGTH];
            objDataInputStream.readFully(abyteDataLabel);
            // The label bytes are turned into a String with the platform default charset and must
            // equal the label constant exactly.
            if (!LOTS_FILE_SYMANTEC_VERSION_LABEL.equals((new String(abyteDataLabel)))) {
                throw new java.lang.Exception("Not a LOTS file");
            }

            /////////////////////////////
            // Process version
            short shortMajor = objDataInputStream.readShort();
            short shortMinor = objDataInputStream.readShort();
            // A higher major version is refused; with the current major only minor 0 or lower
            // passes; an older major passes with any minor, so 1.0 and 0.9 load while 1.1 and 2.0
            // throw.
            if (shortMajor > LOTS_FILE_CURRENT_VERSION_MAJOR) {
                throw new java.lang.Exception("Version not supported");
            } else if (shortMajor == LOTS_FILE_CURRENT_VERSION_MAJOR) {
                if (shortMinor > LOTS_FILE_CURRENT_VERSION_MINOR) {
                    throw new java.lang.Exception("Version not supported");
                }
            }

            /////////////////////////////
            // Now read the rest of the file (signature, size, and certs)
            byte[] abyteDataSize = new byte[4];
            // The four size bytes are read here so the stream moves past them before the body is
            // read.
            objDataInputStream.readFully(abyteDataSize);
            int intSize = abyteDataSize[3];
            intSize = (intSize * 256) + abyteDataSize[2];
            intSize = (intSize * 256) + abyteDataSize[1];
            intSize = (intSize * 256) + abyteDataSize[0];

            // The body is everything after the 15-byte header: 7 label bytes, 2 for the major
            // version, 2 for the minor version and 4 for the size. A file shorter than 15 bytes
            // gives a negative array size, which ends as a BadDataException; a truncated body ends
            // as a FileIoException from readFully.
            byte[] abyteData = new byte[(int) objFile.length() - 15];
            objDataInputStream.readFully(abyteData);

            verify(Base64Transformer.decodeBase64Data(abyteData, 0, abyteData.length));

        } catch (IOException ioex) {
            throw new FileIoException(strMethodName, "Error loading LOTS file: " + strFileName, GfsUtil.getStackTrace(ioex));

        } catch (java.lang.Exception ex) {
            throw new BadDataException(strMethodName, "Error reading LOTS file: " + strFileName, GfsUtil.getStackTrace(ex));
        }
    }

    public void verify(byte[] abyteLOTSBytes) throws BadDataException {
        String strMethodName = "GfsLOTSFile::verify()";

        try {
            X509Certificate objX509Cert;

            ///////////////////////
            // Initialize CertJ toolkit and setup certificate path

            ////
            // Create In-Memory Database for trusted certificate storage and for individual
            // LOTS certificate storage.
            MemoryDB objMemDatabase = new MemoryDB("Memory Database");
            PKIXCertPath objPkixCertPath = new PKIXCertPath("PKIX Cert Path Provider");
            CRLCertStatus objCRLCertStatus = new CRLCertStatus("Cert Status Provider");

            Provider[] aobjProviders = {objMemDatabase, objPkixCertPath, objCRLCertStatus};
            // The CertJ instance and its database service are kept in fields because
            // getTrustedDatabase and the final certificate import use them after verify returns.
            objCertJ = new CertJ(aobjProviders);
            objDatabase = (DatabaseService) objCertJ.bindServices(1);

            String javaHome = System.getProperty("java.home");
            // Only the literal suffix has its separators replaced; the java.home value is used as
            // given.
            String strRootCertFile = javaHome + "/lib/security/cacerts".replace('/', File.separatorChar);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream objFileStream = new FileInputStream(strRootCertFile)) {
                // The keystore is loaded without a password, and each of its entries is then
                // copied into both the memory database and the root array.
                ks.load(objFileStream, null);
            }
            Enumeration<String> objAliases = ks.aliases();
            Vector<X509Certificate> rootCerts = new Vector();
            while (objAliases.hasMoreElements()) {
                String strAlias = objAliases.nextElement();
                Certificate objCACertificate = ks.getCertificate(strAlias);
                // Aliases that have no certificate, such as key entries, are skipped.
                if (objCACertificate == null) {
                    continue;
                }
                byte[] abyteCert = objCACertificate.getEncoded();

                objX509Cert = new X509Certificate(abyteCert, 0, 0);
                objDatabase.insertCertificate(objX509Cert);
                rootCerts.addElement(objX509Cert);
            }
            X509Certificate[] certsArray = new X509Certificate[rootCerts.size()];
            for (int i = 0; i < rootCerts.size(); i++) certsArray[i] = rootCerts.elementAt(i);
            // The root certificates and the database together form the validation context that is
            // used both to parse the signed data and to build signer paths.
            CertPathCtx objValidateCtx = new CertPathCtx(6, certsArray, (byte[][]) null, null, objDatabase);
            ///////////////////////
            // Let CertJ process and verify PKCS#7 data
            SignedData objSignedData = (SignedData) ContentInfo.getInstance(2, objCertJ, objValidateCtx);
            objSignedData.readInit(abyteLOTSBytes, 0, abyteLOTSBytes.length);
            // The PKCS#7 bytes are fully parsed here with the validation context; any parse
            // failure goes to the catch and becomes a BadDataException.
            objSignedData.readFinal();

            ////
            // Extract the objects
            Vector objVec;

            objVec = objSignedData.getSignerInfos();
            SignerInfo[] aobjSignerInfos = new SignerInfo[objVec.size()];
            for (int i = 0; i < aobjSignerInfos.length; i++) {
                aobjSignerInfos[i] = (SignerInfo) objVec.elementAt(i);
            }

            objVec.toArray(aobjSignerInfos);

            byte[] abyteData = null;
            ContentInfo objContentInfo = objSignedData.getContent();
            int intContentType = objContentInfo.getContentType();
            // Only a plain data content type is kept; for any other type abyteData stays null, and
            // the later certificate import then fails and is reported as a BadDataException.
            if (intContentType == 1) {
                Data objData = (Data) objContentInfo;
                abyteData = objData.getData();
            }

            boolean bTrustedSigner = false;
            objVec = objSignedData.getCertificates();
            if (objVec.size() == 0) {
                throw new java.lang.Exception("LOTS file not signed");
            }
            // The loop does not stop early: the file is accepted when at least one embedded
            // certificate builds a path to a root, even if the others do not.
            for (int i = 0; i < objVec.size(); i++) {
                X509Certificate objCertificate = (X509Certificate) objVec.elementAt(i);
                Vector v = new Vector();
                if (objCertJ.buildCertPath(objValidateCtx, objCertificate, v, null, null, null)) {
                    bTrustedSigner = true;
                }
            }
            if (!bTrustedSigner) {
                throw new java.lang.Exception("LOTS signer not trusted");
            }

            // The content is stored only after the trust check passes, so a rejected file leaves
            // abVerifiedContent as it was.
            abVerifiedContent = abyteData;

            ////
            // Import certificates from LOTS file into a local product database.

            objDatabase.insertCertificates(getX509Certificates());

        } catch (java.lang.Exception ex) {
            throw new BadDataException(strMethodName, "Error parsing LOTS certificates: " + strFileName, GfsUtil.getStackTrace(ex));
        }
    }

    public X509Certificate[] getX509Certificates() throws BadDataException {
        String strMethodName = "GfsLOTSFile::getX509Certificates()";

        try {
            // The saved content is parsed again as a signed-data structure without a CertJ
            // instance or a validation context, just to read its certificate list. A null
            // abVerifiedContent fails on length and is reported as a BadDataException.
            SignedData objSignedData = (SignedData) ContentInfo.getInstance(2, null, null);
            objSignedData.readInit(abVerifiedContent, 0, abVerifiedContent.length);
            objSignedData.readFinal();

            ////
            // Extract the objects
            Vector objVec = objSignedData.getCertificates();
            X509Certificate[] acertCertificates = new X509Certificate[objVec.size()];
            for (int i = 0; i < objVec.size(); i++) {
                acertCertificates[i] = (X509Certificate) objVec.elementAt(i);
            }
            return (acertCertificates);

        } catch (java.lang.Exception ex) {
            throw new BadDataException(strMethodName, "Error retrieving LOTS certificates: " + strFileName, GfsUtil.getStackTrace(ex));
        }
    }

    public DatabaseService getTrustedDatabase() throws BadDataException {
        // Null until verify has created the database.
        return objDatabase;
    }

    public byte[] getVerifiedContent(String[] astrArg) {
        // The argument is not read; the result is null until verify succeeds.
        return (abVerifiedContent);
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Usage: <lots filename>");
            // With no argument the program prints usage and exits with status -1 before any file
            // access.
            System.exit(-1);
        }
        try {
            GfsLOTSFile lots = new GfsLOTSFile(args[0]);
            lots.load();
            X509Certificate[] certs = lots.getX509Certificates();
            for (int i = 0; i < certs.length; i++) {
                X509Certificate cert = certs[i];
                System.out.println("...CERT#" + i + "\n\tIssuer: " + cert.getIssuerName() +
                        "\n\tDate: " + cert.getStartDate() +
                        "\n\tSubject: " + cert.getSubjectName());
            }
        } catch (Exception ex) {
            System.out.println("Exception: " + ex);
            ex.printStackTrace();
        }
    }

    private String strFileName = null;
    private boolean bCheckRoot = true;
    private byte[] abVerifiedContent = null;
    private CertJ objCertJ = null;
    private DatabaseService objDatabase = null;
}
