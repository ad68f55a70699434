package com.rsa.certj.provider.db;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.NoServiceException;
import com.rsa.certj.NotSupportedException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.certj.spi.random.RandomException;
import com.rsa.jsafe.JSAFE_IVException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * This class holds a flat-file, file system based database.
 * It uses the path specified on creation, and stores certificates,
 * CRLs, and private keys as files under the database root.
 *
 * <p>The database is created with two initial parameters: The root
 * directory pathname (of the directory) to use or create for the
 * database, and a pass phrase to use to protect private keys within
 * the database. Certificates, CRLs, private keys and the matching
 * public keys are each stored in a sub-directory in the root.
 *
 * <p>Two parameters are defined that can be used to control aspects of
 * the database operation. These are: <b>baseNameLen</b> and <b>prefixLen</b>.
 *
 * <p>The first parameter, <b>baseNameLen</b>, specifies how many hex
 * characters long the derived filename will be for a stored object.
 * With larger values of <b>baseNameLen</b>, the chances of collision
 * are lower.
 *
 * <p>The parameter <b>prefixLen</b> specifies the number of prefix
 * characters to prepend to the derived filename. This prefix is
 * used to avoid collisions: it is a growing integer, left-padded with
 * zeroes to the length specified by <b>prefixLen</b>. At most
 * 10*(prefixLen + 1) objects sharing the same derived name can be
 * stored in the database.
 *
 * <p>When an object is inserted into the database, the derived name
 * is computed for the object, and the first prefix not yet in use
 * for that name is selected. This combination is put together to
 * form the filename.
 *
 * <p>Certificates and CRLs placed in the database are stored in DER
 * format; private keys are stored encrypted with the pass phrase.
 */
public final class FlatFileDB extends Provider {
    /**
     * The path name of the directry to place certificates in.
     */
    private static final String CERT_DIR = "certs";
    /**
     * The path name of the directry to place CRLs in.
     */
    private static final String CRL_DIR = "crls";
    /**
     * The path name of the directry to place private keys in.
     */
    private static final String PRIV_DIR = "privs";
    /**
     * The path name of the directry to place public keys in.
     */
    private static final String PUB_DIR = "pubs";

    /**
     * The extension appended to filenames holding
     * <code>Certificate</code> objects.
     */
    private static final String CERT_TYPE = "cer";
    /**
     * The extension appended to filenames holding <code>CRL</code> objects.
     */
    private static final String CRL_TYPE = "crl";
    /**
     * The extension appended to filenames holding
     * <code>JSAFE_PrivateKey</code> objects.
     */
    private static final String PRV_TYPE = "prv";
    /**
     * The extension appended to filenames holding
     * <code>JSAFE_PublicKey</code> objects.
     */
    private static final String PUB_TYPE = "pub";

    /**
     * The length of the filename extensions.
     */
    private static final int TYPE_LEN = 3;

    /**
     * The default encryption algorithm used to encrypt private keys
     * when storing them in the database.
     */
    private static final String PBE_ALGORITHM =
        "PBE/SHA1/RC4/PKCS12V1PBE-5-128";
    /**
     * The default message digest algorithm used to compute
     * hashes when creating filenames for objects.
     */
    private static final String DIGEST_TYPE = "MD5";

    /**
     * The default derived filename length (in hex characters).
     */
    public static final int DEFAULT_BASE_NAME_LEN = 6;
    /**
     * The default filename prefix length.
     */
    public static final int DEFAULT_PREFIX_LEN = 2;

    // Root directory under which the database resides.

    private File path;

    // Directory holding certificates, CRLs and keys.

    private File certDir;
    private File crlDir;
    private File privDir;
    private File pubDir;

    // The passphrase for protecting private keys in the database.

    private char[] passphrase;

    // The hash name length to use for file names.

    private int baseNameLen = 0;

    // The number of filename prefix characters to lengthen hash with.

    private int prefixLen = 0;

    /**
     * Create and initialize a flat file database, given
     * the pathname to use as the database directory. If the pathname
     * points to a location that does not exist, the database will
     * be created at that location. If the location already exists,
     * nothing is created.
     *
     * @param   pathString The pathname of the directory that contains
     *                     or will contain the database objects.
     * @return  The <code>true</code> if the database was created at the
     *             location specified.
     * @exception InvalidParameterException If <b>pathString</b> is null.
     */
    public static boolean create(String pathString)
	throws InvalidParameterException {
        if (pathString == null) {
            throw new InvalidParameterException("FlatFileDB.create: " +
                "pathString should not be null.");
        }
        return create(new File(pathString));
    }

    /**
     * Create and initialize a flat file database, given
     * the pathname to use as the database directory. If the pathname
     * points to a location that does not exist, the database will
     * be created at that location. If the location already exists,
     * nothing is created.
     *
     * @param   path       The <code>File</code> representing the directory
     * 		     that contains or will contain the database objects.
     * @return  The <code>true</code> if the database was created at the
     *             location specified.
     * @exception InvalidParameterException If <b>path</b> is null.
     */
    public static boolean create(File path)
	throws InvalidParameterException {
        if (path == null)
            throw new InvalidParameterException("FlatFileDB.create: " +
                "path should not be null.");
        // An existing path of any kind, file or directory, returns false without creating the
        // subdirectories. The constructors' setupStores adds them later.
        if (path.exists())
            return false;
        // The results of mkdirs and the subdirectory setup are not checked here, so true means
        // only that the path did not exist beforehand.
        path.mkdirs();
        setupComponentDirectory(path, CERT_DIR);
        setupComponentDirectory(path, CRL_DIR);
        setupComponentDirectory(path, PRIV_DIR);
        setupComponentDirectory(path, PUB_DIR);
        return true;
    }

    /**
     * Delete the database at the location specified.
     *
     * @param   pathString  The pathname of the directory that
     *			    contains or will contain the database objects.
     * @return  The <code>true</code> if the database was deleted from the
     *          location specified.
     * @exception InvalidParameterException If <code>pathString</code>
     *                     is null.
     */
    public static boolean delete(String pathString)
	throws InvalidParameterException {
        if (pathString == null) {
            throw new InvalidParameterException("FlatFileDB.delete: " +
                "pathString should not be null.");
        }
        return delete(new File(pathString));
    }

    /**
     * Delete the database at the location specified.
     *
     * @param   path       The <code>File</code> representing the directory
     * 		     that contains or will contain the database objects.
     * @return  The <code>true</code> if the database was deleted from the
     *          location specified.
     * @exception InvalidParameterException If <code>path</code>
     *                     is null.
     */
    public static boolean delete(File path)
	throws InvalidParameterException {
        if (path == null) {
            throw new InvalidParameterException("FlatFileDB.delete: " +
                "path should not be null.");
	}
        if (!path.exists()) {
            return false;
	}
        // Only files with the expected extension are removed from each subdirectory. Anything else
        // left there stops that subdirectory from being deleted, then the root, and the method
        // returns false.
        cleanupDirectory(new File(path, CERT_DIR), CERT_TYPE);
        cleanupDirectory(new File(path, CRL_DIR), CRL_TYPE);
        cleanupDirectory(new File(path, PRIV_DIR), PRV_TYPE);
        cleanupDirectory(new File(path, PUB_DIR), PUB_TYPE);
        boolean success = path.delete();
        // Waits until the file system no longer reports the root. A create() on the same path,
        // which returns false while the path exists, can then go ahead right after.
        if (success)
            while (path.exists())
                ;
        return success;
    }

    /**
     * Construct a database from an registered pathname.
     *
     * @param name The registered provider name.
     * @param pathString The pathname to the database root
     *                   where certificates will be stored.
     * @param passphrase The passphrase used for storing private keys.
     * @exception InvalidParameterException If a null <b>pathString</b>
     *                               or <b>passphrase</b> parameter is specified.
     */
    public FlatFileDB(String name, String pathString, char[] passphrase)
                throws InvalidParameterException {
        super(1, name);

        if (pathString == null)
            throw new InvalidParameterException(
                "FlatFileDB.FlatFileDB: pathString should not be null.");

        if (passphrase == null)
            throw new InvalidParameterException(
                "FlatFileDB.FlatFileDB: passphrase should not be null.");

        // setupStores below creates the root and the four subdirectories if absent, so
        // constructing over a new path creates the database on disk.
        path = new File(pathString);
        // The array is stored by reference, not copied. Later changes to the caller's array change
        // the password used for every later encrypt and decrypt, and so whether stored keys can
        // still be read.
        this.passphrase = passphrase;
        // Defaults of 6 and 2. A database written with other lengths is not found by name lookups
        // through this instance.
        baseNameLen = DEFAULT_BASE_NAME_LEN;
        prefixLen   = DEFAULT_PREFIX_LEN;
        setupStores();
    }

    /**
     * Construct a database from an registered pathname.
     *
     * @param name The registered provider name.
     * @param path The <code>File</code> representing the database root
     *                   where certificates will be stored.
     * @param passphrase The passphrase used for storing private keys.
     * @exception InvalidParameterException If a null <b>path</b>
     *                               or <b>passphrase</b> parameter is specified.
     */
    public FlatFileDB(String name, File path, char[] passphrase)
                throws InvalidParameterException {
        super(1, name);

        if (path == null)
            throw new InvalidParameterException(
                "FlatFileDB.FlatFileDB: path should not be null.");

        if (passphrase == null)
            throw new InvalidParameterException(
                "FlatFileDB.FlatFileDB: passphrase should not be null.");

        this.path = path;
        this.passphrase = passphrase;
        baseNameLen = DEFAULT_BASE_NAME_LEN;
        prefixLen   = DEFAULT_PREFIX_LEN;
        setupStores();
    }

    /**
     * Construct a database from an registered pathname,
     * and the parameters specifying the hash-name length, and the
     * filename prefix length.
     * <p>This use is identical to the previous constructor except for the
     * extra two parameters:
     *
     * <p>For either <b>baseNameLen</b> or <b>prefixLen</b>, an argument
     * of 0 implies the use of the default value. A negative value is
     * equivalent to 0.
     *
     * @param name The registered provider name.
     * @param pathString The pathname to the database root directory.
     * @param passphrase The passphrase used for storing private keys.
     * @param baseNameLen  The hash-derived base filename length.
     * @param prefixLen The prefix filename lengthen.
     * @exception InvalidParameterException If a null <b>pathString</b>
     *                               or <b>passphrase</b> parameter is specified.
     */
    public FlatFileDB(String name, String pathString, char[] passphrase,
		    int baseNameLen, int prefixLen)
                        throws InvalidParameterException {
        super(1, name);

        if (pathString == null)
            throw new InvalidParameterException(
                "FlatFileDB.FlatFileDB: pathString should not be null.");

        if (passphrase == null)
            throw new InvalidParameterException(
                "FlatFileDB.FlatFileDB: passphrase should not be null.");

        path = new File(pathString);
        this.passphrase = passphrase;
        // Zero or negative falls back to the default. Both values fix the length of every stored
        // name. An existing database must be reopened with the values it was written with, or
        // lookups by name find nothing, while the iterators still list every file.
        this.baseNameLen = (baseNameLen > 0 ? baseNameLen : DEFAULT_BASE_NAME_LEN);
        this.prefixLen   = (prefixLen > 0 ? prefixLen : DEFAULT_PREFIX_LEN);
        setupStores();
    }

    /**
     * Construct a database from an registered pathname,
     * and the parameters specifying the hash-name length, and the
     * filename prefix length.
     * <p>This use is identical to the previous constructor except for the
     * extra two parameters:
     *
     * <p>For either <b>baseNameLen</b> or <b>prefixLen</b>, an argument
     * of 0 implies the use of the default value. A negative value is
     * equivalent to 0.
     *
     * @param name The registered provider name.
     * @param path The <code>File</code> representing the database root directory.
     * @param passphrase The passphrase used for storing private keys.
     * @param baseNameLen  The hash-derived base filename length.
     * @param prefixLen The prefix filename lengthen.
     * @exception InvalidParameterException If a null <b>path</b>
     *                               or <b>passphrase</b> parameter is specified.
     */
    public FlatFileDB(String name, File path, char[] passphrase,
		    int baseNameLen, int prefixLen)
                        throws InvalidParameterException {
        super(1, name);

        if (path == null)
            throw new InvalidParameterException(
                "FlatFileDB.FlatFileDB: path should not be null.");

        if (passphrase == null)
            throw new InvalidParameterException(
                "FlatFileDB.FlatFileDB: passphrase should not be null.");

        this.path = path;
        this.passphrase = passphrase;
        // Same fallback, and the same rule about reopening with matching lengths, as the String
        // constructor.
        this.baseNameLen = (baseNameLen > 0 ? baseNameLen : DEFAULT_BASE_NAME_LEN);
        this.prefixLen   = (prefixLen > 0 ? prefixLen : DEFAULT_PREFIX_LEN);
        setupStores();
    }

    /**
     * This method returns an implementation of the DB interface for
     * use within the CertJ framework.
     *
     * @param certJ A <code>CertJ</code> instance for this
     * implementation to be used with.
     * @return an implementation to work as a DatabaseInterface
     * within the certJ instance.
     * @exception ProviderManagementException if the implementation
     *  cannot be created.
     */
    public ProviderImplementation instantiate(CertJ certJ)
      throws ProviderManagementException {
        try{
            return new Implementation(certJ, getName());
        }catch(InvalidParameterException e){
            throw new ProviderManagementException(
                "FlatFileDB.instantiate: " + e.getMessage());
        }
    }

    private void setupStores() {
        // Create the top-level directory if need be.
        if (!path.exists())
            path.mkdirs();

        // Set up the component directories.

        certDir = setupComponentDirectory(path, CERT_DIR);
        crlDir = setupComponentDirectory(path, CRL_DIR);
        privDir = setupComponentDirectory(path, PRIV_DIR);
        pubDir = setupComponentDirectory(path, PUB_DIR);
    }

    // Setup a subdirectory if one doesnt exist.

    private static File setupComponentDirectory(File path, String name) {

        // A plain file occupying the subdirectory's name is deleted and replaced by a directory,
        // and its contents are lost.
        File dir = new File(path, name);
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                // Blow it away and make a directory.
		dir.delete();
		dir.mkdir();
            }
        } else {
            // Create the directory.
            dir.mkdir();
        }
        return dir;
    }

    // Get rid of all files under a given directory having the type indicated.

    private static void cleanupDirectory(File dir, String type) {
        // Nothing to do for a missing directory. The final dir.delete() fails without notice when
        // files of other types remain.
        if (!dir.exists()) {
            return;
	}
        Vector files = collectAllFiles(dir, type);
        for (int i = 0; i < files.size(); i++) {
            File file = (File)files.elementAt(i);
            file.delete();
        }
        dir.delete();
    }

    // Utility for hex-encoding bytes into the result.

    private static String hexEncode(byte b) {
       // Gives upper-case hex, two characters per byte: 0xA7, held as -89, gives "A7". b >> 4
       // sign-extends to -6 for that byte, and adding 16 brings it back to 10. Names are compared
       // with String.equals, which is case-sensitive, so the case must stay upper for existing
       // files to match.
       char[] result = new char[2];

       int lsn = b & 0xf;
       lsn = (lsn < 0 ? 16 + lsn : lsn);

       int msn = b >> 4;
       msn = (msn < 0 ? 16 + msn : msn);

       if (lsn < 10)
           result[1] = (char)('0' + lsn);
       else
           result[1] = (char)('A' + (lsn - 10));

       if (msn < 10)
           result[0] = (char)('0' + msn);
       else
           result[0] = (char)('A' + (msn - 10));

       return new String(result);
    }

    // Collect all files from a directory that have a particular type.

    private static Vector collectAllFiles(File dir, String type) {

        // Any name longer than the extension plus its dot that ends in it qualifies, whatever its
        // prefix or base name length. dir must be an existing directory, since File.list returns
        // null otherwise.
        Vector result = new Vector();
        String[] files = dir.list();
        for (int i = 0; i < files.length; i++) {
            String name = files[i];
            if (name.length() > type.length() + 1)
                if (name.endsWith("." + type))
                    result.addElement(new File(dir, name));
        }
        return result;
    }

    /**
     * The DatabaseInterface that instantiate hands out, a new one per call. Files in each
     * directory are guarded by certLock, crlLock or keyLock, and the iteration state by the
     * iterator locks. All locks belong to the instance, so separate instances over the same root
     * don't exclude each other.
     */
    private final class Implementation
        extends ProviderImplementation
        implements DatabaseInterface {

        /**
         * @param certJ The CertJ object to associate with this instance.
         * @exception InvalidParameterException if an invalid parameter
         * is specified.
         */
        private Implementation(CertJ certJ, String name) throws InvalidParameterException {
            super(certJ, name);
        }

        // The temporary holding arrays for iterators over files.

        private Vector certIterator = null;
        private Vector crlIterator = null;
        private Vector keyIterator = null;

        private int certPointer;
        private int crlPointer;
        private int keyPointer;

	// Synchronization objects for operations.

	private Object certLock = new Object();
	private Object crlLock = new Object();
	private Object keyLock = new Object();
	private Object certIteratorLock = new Object();
	private Object crlIteratorLock = new Object();
	private Object keyIteratorLock = new Object();

        /**
         * Insert an untrusted certificate into the database.
         *
         * @param cert A <b>Certificate</b> to insert into the database.
         * @exception DatabaseException If a null <b>cert</b> parameter
         *                         is specified, or if the certificate
         *                         cannot be encoded.
         */
        public void insertCertificate(Certificate cert)
            throws DatabaseException {

            if (cert == null) {
                throw new DatabaseException(
                    "FlatFileDB$Implementation.insertCertificate: "+
                    "cert should not be null.");
            }

            try {
                X500Name issuerName = ((X509Certificate)cert).getIssuerName();
                byte[] serialNum = ((X509Certificate)cert).getSerialNumber();
                String baseName = makeFileName(issuerName, serialNum);
                // Naming and encoding happen before certLock is taken, so a failure here leaves
                // the store untouched. A certificate that is not an X509Certificate fails at the
                // casts above and comes out as a DatabaseException through the catch below.
                byte[] encoding = new byte[((X509Certificate)cert).getDERLen(0)];
                ((X509Certificate)cert).getDEREncoding(encoding, 0, 0);

		// The membership test, the free-name search and the write form one step under certLock.
		// Split apart, two inserts could pick the same free name. The lock belongs to this
		// Implementation, so other instances over the same directory are not excluded. A
		// certificate with the same issuer and serial number already stored is kept, and the new
		// one is dropped even if its encoding differs.
		synchronized (certLock) {
		     // Check for membership, insert if not exists.

		    if (findCert(baseName, issuerName, serialNum, true)
						     != null)
			return;

		    File file = findNewFileName(certDir, baseName, CERT_TYPE);
		    try (FileOutputStream f = new FileOutputStream(file)) {
                        f.write(encoding);
                        f.flush();
                    }
		}
            }catch (Exception e) {
                throw new DatabaseException(
                    "FlatFileDB$Implementation.insertCertificate: " +
                                e.getMessage());
            }
        }

        /**
         * Insert a CRL into the database.
         *
         * @param crl A <code>CRL</code> to insert into the database.
         * @exception DatabaseException If a null <b>crl</b> parameter
         *                         is specified, or if the CRL cannot be encoded.
         */
        public void insertCRL(CRL crl)
            throws DatabaseException {

            if (crl == null) {
                throw new DatabaseException(
                    "FlatFileDB$Implementation.insertCRL: crl should not be null.");
            }

            try {
                X500Name issuerName = ((X509CRL)crl).getIssuerName();
                // thisUpdate together with the issuer identifies the CRL. deleteCRL must be given
                // the same instant to remove it.
                Date lastUpdate = ((X509CRL)crl).getThisUpdate();
                String baseName = makeFileName(issuerName);
                byte[] encoding = new byte[((X509CRL)crl).getDERLen(0)];
                ((X509CRL)crl).getDEREncoding(encoding, 0, 0);

		// A CRL's identity is its issuer plus thisUpdate. A second CRL with both equal is dropped
		// without error, even if its contents differ.
		synchronized (crlLock) {
		    // Check for membership, insert if not exists.

		    if (findCrlFile(baseName, issuerName, lastUpdate)
						     != null)
			return;

		    File file = findNewFileName(crlDir, baseName, CRL_TYPE);
		    try (FileOutputStream f = new FileOutputStream(file)) {
                        f.write(encoding);
                        f.flush();
                    }
		}
            }catch (Exception e) {
                throw new DatabaseException(
                    "FlatFileDB$Implementation.insertCRL: " + e.getMessage());
            }
        }

        /**
         * Insert a private key into the database. The private key is
         * retrieved by the corresponding public key from the specified
         * certificate.
         *
         * @param certificate The public certificate to be used in forming
         *                   the lookup key.
         * @param key        The private key to protect and store.
         * @exception DatabaseException If a null <b>certificate</b>
         *                           is specified.
         */
        public void insertPrivateKeyByCertificate(Certificate certificate,
        					  JSAFE_PrivateKey key)
            throws DatabaseException {
            if (certificate == null) {
                throw new DatabaseException(
            	"FlatFileDB$Implementation.insertPrivateKeyByCertificate: " +
            					"cert should not be null.");
            }

            // Call insertPrivateKeyByPublicKey with the right parameters.

            try {
                // Only a CertificateException from extracting the public key is rewrapped here. A
                // DatabaseException from the insert passes through with its own message.
                insertPrivateKeyByPublicKey(certificate.getSubjectPublicKey(
                        certJ.getDevice()), key);
            } catch (CertificateException e) {
                throw new DatabaseException(
                    "FlatFileDB$Implementation.insertPrivateKeyByCertificate: " +
                                e.getMessage());
            }

        }

        /**
         * Insert a private key into the database.
         *
         * @param publicKey  The public key to be used in forming
         *                   the lookup key.
         * @param privateKey The private key to protect and store.
         * @exception DatabaseException If a null <b>publicKey</b> or
         *                           <b>privateKey</b> is specified.
         */
        public void insertPrivateKeyByPublicKey(JSAFE_PublicKey publicKey,
        					JSAFE_PrivateKey privateKey)
            throws DatabaseException {
            if ((publicKey == null) || (privateKey == null)) {
                throw new DatabaseException(
            	"FlatFileDB$Implementation.insertPrivateKeyByPublicKey: " +
            	"neither publicKey nor privateKey should be null.");
            }

            try {
                String baseName = makeFileName(publicKey);
                byte[] privEncoding = encryptPrivateKey(privateKey);
                byte[][] keyData = publicKey.getKeyData(
                        publicKey.getAlgorithm() + "PublicKeyBER");

                // Membership is judged by the public key files, not the private ones. When an
                // equal public key is already stored, the existing private key is left as it is
                // and this call returns without error.
                synchronized (keyLock) {
		    // Check for membership, insert if not exists.

                    if (findKey(baseName, publicKey, true) != null)
			return;

                    // Make a file that will hold the private key.
		    File file = findNewFileName(privDir, baseName, PRV_TYPE);

                    try (FileOutputStream f = new FileOutputStream(file)) {
                        f.write(privEncoding);
                        f.flush();
                    }

                    // Write out the matching public key in the pubDir
                    String pubName = matchingPublicKeyFileName(file.getName());
                    // The public key file takes the private file's name with only the type
                    // changed, so "001A2B3C.prv" becomes "001A2B3C.pub". Lookups go through
                    // pubDir, so the pair becomes findable only once this second file is written.
                    // If this write throws, the private file already written stays on disk and is
                    // seen only by the private key iterator.
                    File pubKeyFile = new File(pubDir, pubName);
                    try (FileOutputStream kf = new FileOutputStream(pubKeyFile)) {
                        kf.write(keyData[0]);
                        kf.flush();
                    }
                }

            }catch (Exception e) {
                throw new DatabaseException(
            	"FlatFileDB$Implementation.insertPrivateKeyByPublicKey: " +
                                e.getMessage());
            }
        }

        /**
         * Search for a certificate.
         *
         * @param issuerName   The issuer name of the certificate to search for.
         * @param serialNumber The serial number of the certificate to search for.
         * @param result A <code>Vector</code> to place the result certificate in.
         * @return The number of certificates meeting the criteria.
         * @exception DatabaseException If either <b>issuerName</b> or <b>serialNumber</b>
         *                         is null.
         */
        public int selectCertificateByIssuerAndSerialNumber(X500Name issuerName,
                byte[] serialNumber,
                Vector result)
            throws DatabaseException {
            if ((issuerName == null) || (serialNumber == null)) {
                throw new DatabaseException(
            	"FlatFileDB$Implementation.selectCertificateByIssuerAndSerialNumber: " +
                    "neither issuerName nor serialNumber should be null.");
            }

            try {
                Certificate cert = null;

		synchronized (certLock) {
		    String baseName = makeFileName(issuerName, serialNumber);
		    cert = (Certificate)findCert(baseName, issuerName,
						serialNumber, false);
		}
                if (cert == null) {
                    return 0;
		}
                // The return value counts the match, 0 or 1, whether or not the certificate was
                // already in result.
                if (!result.contains(cert)) {
                    result.addElement(cert);
		}
                return 1;
            }catch (Exception e) {
                throw new DatabaseException(
            	"FlatFileDB$Implementation.selectCertificateByIssuerAndSerialNumber: " +
                                e.getMessage());
            }
        }

        /**
         * Search for all certificates that contain a particular subject name.
         *
         * @param subjectName  The subject name of the certificate to search for.
         * @param result A <code>Vector</code> to place the result certificate in.
         * @return The number of certificates meeting the criteria.
         * @exception DatabaseException If <b>subjectName</b>
         *                         is null.
         */
        public int selectCertificateBySubject(X500Name subjectName, Vector result)
            throws DatabaseException {
            if (subjectName == null) {
                throw new DatabaseException(
            	"FlatFileDB$Implementation.selectCertificateBySubject: " +
                    "subjectName should not be null.");
            }

            int result_count = 0;

            try {
		// The subject is not part of any file name, so every certificate file is read.
		synchronized (certLock) {
		    // Search among all the certs directory.
		    Vector files = collectAllFiles(certDir, CERT_TYPE);
		    for (int i = 0; i < files.size(); i++) {
			X509Certificate elementCert =
				loadCertFromFile((File)files.elementAt(i));
			X500Name subName = elementCert.getSubjectName();
			if (subjectName.equals(subName)) {
			    // result_count counts every match, including certificates already present in
			    // result.
			    result_count++;
			    if (!result.contains(elementCert))
				result.addElement(elementCert);
			}
		    }
                }
                return result_count;
            }catch (Exception e) {
                throw new DatabaseException(
            	"FlatFileDB$Implementation.selectCertificateBySubject: " +
                                e.getMessage());
            }
        }

        /**
         * Search for certificates that contain all the criteria specified.
         *
         * @param   baseName  The X500Name to search the base name on.
         * @param   extensions  The extension(s) criteria for the search
         *                 in the certificate database.
         * 			To match all extensions, extensions can be a 0-length
 	 *			<code>X509V3Extensions</code>.
         *
         * @exception DatabaseException If both the inputs are null.
         */
        public int selectCertificateByExtensions(X500Name baseName,
                        X509V3Extensions extensions, Vector output)
                                throws DatabaseException {
            // Scans every certificate file regardless of base name. A null baseName matches every
            // subject; otherwise the subject must contain it per X500Name.contains. elemcount
            // counts matches, including ones already in output.
            int elemcount = 0;

            if ((baseName == null) && (extensions == null)) {
                throw new DatabaseException(
                "FlatFileDB.selectCertificateByExtensions: " +
                        "Either baseName or extensions should have a non-null value.");
            }

	    synchronized (certLock) {
		// Sift through all certs in the database.
		Vector files = collectAllFiles(certDir, CERT_TYPE);
		for (int i = 0; i < files.size(); i++) {
		    X509Certificate elementCert =
			    loadCertFromFile((File)files.elementAt(i));
		    if (elementCert != null) {
			X500Name name = elementCert.getSubjectName();
			// Check whether the base name contains the passed in
			// base name. if its null return the whole list.
			if (baseName == null || name.contains(baseName)) {
			    // Check for the Extensions
			    if(CertJUtils.compareExtensions(extensions,
						    elementCert.getExtensions())
			    ){
				if (!output.contains(elementCert)) {
				    output.addElement(elementCert);
				}
				elemcount++;
			    }
			}
		    }
		}
            }
            return elemcount;
        }

        /**
         * Check whether an iterator is currently setup to find certificates.
         *
         * @return <code>true</code> if an iterator is setup.
         */

        public boolean isCertificateIteratorSetup() {
	    synchronized (certIteratorLock) {
		return (certIterator != null ? true : false);
	    }
        }

        /**
         * Setup an iterator to find certificates in some order.
         */
        public void setupCertificateIterator() {
	    synchronized (certIteratorLock) {
		// Takes a snapshot of the file names at this moment. Files added later are not seen until
		// the iterator is set up again.
		certIterator = collectAllFiles(certDir, CERT_TYPE);
		certPointer = 0;
	    }
        }

        /**
         * Get the first certificate in whatever iteration order the provider
         * has chosen.
         *
         * @return The first certificate found.
         * @exception DatabaseException on error.
         */
        public Certificate firstCertificate()
            throws DatabaseException {
	    // Always restarts from a fresh snapshot, dropping any iteration in progress on this
	    // instance.
	    synchronized (certIteratorLock) {
		setupCertificateIterator();
		return nextCertificate();
	    }
        }

        /**
         * Get the next certificate in the iteration order the provider
         * has chosen.
         *
         * @return The next certificate found, or <code>null</code> if there
         * are no more.
         * @exception DatabaseException on error.
         */
        public Certificate nextCertificate()
            throws DatabaseException {
	    // Locks are taken as certIteratorLock, then certLock. Code taking both should use the same
	    // order.
	    synchronized (certIteratorLock) {
		if (!isCertificateIteratorSetup()) {
		    setupCertificateIterator();
		}
		synchronized (certLock) {
		    if (hasMoreCertificates()) {
			File file = (File)certIterator.elementAt(certPointer++);
			return loadCertFromFile(file);
		    } else {
			// Clearing at the end makes the next nextCertificate or hasMoreCertificates call start
			// a new pass over a fresh snapshot.
			certIterator = null;
			return null;
		    }
		}
	    }
        }

        /**
         * Check whether there are any more certificates to be returned
         * in a certificate iterator.
         *
         * @return <code>true</code> if there are more certificates.
         */

        public boolean hasMoreCertificates() throws DatabaseException {
	    // Sets up an iterator if none exists. A call after the end has been reached therefore
	    // starts a new pass and may report true again.
	    synchronized (certIteratorLock) {
		if (!isCertificateIteratorSetup()) {
		    setupCertificateIterator();
		}
		return (certPointer < certIterator.size());
	    }
        }

        /**
         * This method returns the latest CRL object for the issuer specified,
         * that is, the one that has a lastUpdate value that is the same or earlier than
         * time, but is the latest such CRL for that issuer.
         *
         * @param   issuerName The issuer name of the CRL object to search for.
         * @param   time       The time value used in the search operation. This
         * 		     value need not be the current time, but can be some
         * 		     past time for which a CRL that was then valid is needed.
         * @param   result     A <code>Vector</code> to place the result <code>CRL</code> in.
         * @return The number of CRLs that match the criteria specified.
         * @exception DatabaseException If the <b>issuerName</b> or <b>time</b> passed is null.
         */
        public int selectCRLByIssuerAndTime(X500Name issuerName, Date time, Vector result)
            throws DatabaseException {
            if ((issuerName == null) || (time == null)) {
                throw new DatabaseException(
            	"FlatFileDB$Implementation.selectCRLByIssuerAndTime: " +
            	"neither issuerName nor time should be nulll.");
            }

            // Keeps the newest CRL whose thisUpdate is not after time. With CRLs at times 10, 20
            // and 30 and time 25, the one at 20 wins. On equal times the first one listed is kept.
            // At most one CRL is added, so the count is 0 or 1.
            Date lastEstimate = new Date(0);
            X509CRL elementCRL = null;

            int result_count = 0;
            try {
		synchronized (crlLock) {
		    String baseName = makeFileName(issuerName);
		    Vector files = collectMatchingFiles(crlDir, baseName, CRL_TYPE);

		    for (int i = 0; i < files.size(); i++) {
			X509CRL crl = loadCrlFromFile((File)files.elementAt(i));
                        X500Name crlName = crl.getIssuerName();

			// The issuer is compared again because other issuers can produce the same base name.
			if (issuerName.equals(crlName)) {
			    Date lastUpd = crl.getThisUpdate();
			    if (!lastUpd.after(time)) {
				if (lastUpd.after(lastEstimate)) {
				    result_count = 1;
				    lastEstimate = lastUpd;
				    elementCRL   = crl;
				}
			    }
			}
                    }
		}
                if (elementCRL == null) {
                    return(0);
		}

                if (!result.contains(elementCRL)) {
                    result.addElement(elementCRL);
		}
                return(result_count);

            }catch (Exception e) {
                throw new DatabaseException(
            	"FlatFileDB$Implementation.selectCRLByIssuerAndTime: " +
                                e.getMessage());
            }
        }

        /**
         * Check whether an iterator is currently setup to find CRLs.
         *
         * @return <code>true</code> if an iterator is setup.
         */
        public boolean isCRLIteratorSetup(){
	    synchronized (crlIteratorLock) {
		return (crlIterator != null ? true : false);
	    }
        }

        /**
         * Setup an iterator to find CRLs in some order.
         */
        public void setupCRLIterator(){
	    synchronized (crlIteratorLock) {
		crlIterator = collectAllFiles(crlDir, CRL_TYPE);
		crlPointer = 0;
	    }
        }

        /**
         * Get the first CRL in whatever iteration order the provider
         * has chosen.
         *
         * @return The first CRL found.
         * @exception DatabaseException on error.
         */
        public CRL firstCRL()
            throws DatabaseException {
	    synchronized (crlIteratorLock) {
		// Always restarts from a fresh snapshot, like firstCertificate.
		setupCRLIterator();
		return nextCRL();
	    }
        }

        /**
         * Get the next CRL in the iteration order the provider
         * has chosen.
         *
         * @return The next CRL found, or <code>null</code> if there
         * are no more.
         * @exception DatabaseException on error.
         */
        public CRL nextCRL()
            throws DatabaseException {
	    synchronized (crlIteratorLock) {
		if (!isCRLIteratorSetup()) {
		    setupCRLIterator();
		}
		if (hasMoreCRLs()) {
		    synchronized (crlLock) {
			File file = (File)crlIterator.elementAt(crlPointer++);
			return loadCrlFromFile(file);
		    }
		} else {
		    // Clearing at the end makes the next call start a new pass over a fresh snapshot.
		    crlIterator = null;
		    return null;
		}
	    }
        }

        /**
         * Check whether there are any more CRLs to be returned
         * in a CRL iterator.
         *
         * @return <code>true</code> if there are more CRLs.
         */

        public boolean hasMoreCRLs() throws DatabaseException {
	    synchronized (crlIteratorLock) {
		if (!isCRLIteratorSetup()) {
		    setupCRLIterator();
		}
		return (crlPointer < crlIterator.size());
	    }
        }

        /**
         * Given a <code>Certificate</code> object that contains public keys, extract the
         * public key.
	 * Search for a private key that matches the corresponding public
         * key by searching for the public key in the certificate database.
         * The private keys are stored in encrypted form in the database.
         *
         * @param certificate The <code>Certificate</code> object to search for.
         * @return The private key found, if any, or <code>null</code> if none exists.
         * @exception DatabaseException If a <b>certificate</b> is null.
         * @exception NotSupportedException If the algorithm
         *                              associated with the private key is not supported.
         */
        public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate certificate)
                        throws NotSupportedException, DatabaseException {

            if (certificate == null) {
                throw new DatabaseException(
        	    "FlatFileDB$Implementation.selectPrivateKeyByCertificate: " +
                    "cert should not be null.");
            }

            JSAFE_PrivateKey result;
            try{
                // Only a CertificateException from extracting the public key is rewrapped here.
                result = selectPrivateKeyByPublicKey(
                    certificate.getSubjectPublicKey(certJ.getDevice()));
            } catch (CertificateException e) {
                throw new DatabaseException(
                    "FlatFileDB$Implementation.selectPrivateKeyByCertificate: " +
                                e.getMessage());
            }
            return result;
        }

        /**
         * Search for a private key that matches the corresponding public
         * key by searching for the public key in the certificate database.
         * The private keys are stored in encrypted form in the database.
         *
         * @param publicKey A public key whose matching private key is to
         *                  be searched for.
         * @return The private key found, if any, or <code>null</code> if none exists.
         * @exception DatabaseException If a <b>publicKey</b> is null.
         */
        public JSAFE_PrivateKey selectPrivateKeyByPublicKey(JSAFE_PublicKey publicKey)
                throws DatabaseException {
            if (publicKey == null) {
                throw new DatabaseException(
        	    "FlatFileDB$Implementation.selectPrivateKeyByPublicKey: " +
            	    "publicKey should not be null.");
            }

            JSAFE_PrivateKey result = null;

            // null means no stored public key equals this one, or the matching private file is
            // missing or will not decrypt with the passphrase.
            try {
		synchronized (keyLock) {
		    // Use the file names to first locate all possible matches.
		    String baseName = makeFileName(publicKey);
		    result = (JSAFE_PrivateKey)findKey(baseName, publicKey, false);
		}
            }catch (Exception e) {
                throw new DatabaseException(
            	    "FlatFileDB$Implementation.selectPrivateKeyByPublicKey: " +
                                e.getMessage());
            }
            return result;
        }

        /**
         * Check whether an iterator is currently setup to find private keys.
         *
         * @return <code>true</code> if an iterator is setup.
         */
        public boolean isPrivateKeyIteratorSetup(){
	    // The key iterator state is guarded by keyLock here, unlike the certificate and CRL
	    // iterators, which use their iterator locks. nextPrivateKey and hasMorePrivateKeys take
	    // keyIteratorLock first and keyLock inside it, and code taking both should keep that
	    // order.
	    synchronized (keyLock) {
		return (keyIterator != null ? true : false);
	    }
        }

        /**
         * Setup an iterator to find private keys in some order.
         */
        public void setupPrivateKeyIterator(){
	    synchronized (keyLock) {
		keyIterator = collectAllFiles(privDir, PRV_TYPE);
		keyPointer = 0;
	    }
        }

        /**
         * Get the first private key in whatever iteration order the provider
         * has chosen.
         *
         * @return The first private key found.
         * @exception DatabaseException on error.
         */
        public JSAFE_PrivateKey firstPrivateKey()
            throws DatabaseException {
	    synchronized (keyIteratorLock) {
		// Always restarts from a fresh snapshot, like firstCertificate.
		setupPrivateKeyIterator();
		return nextPrivateKey();
	    }
        }

        /**
         * Get the next private key in the iteration order the provider
         * has chosen.
         *
         * @return The next private key found, or <code>null</code> if there
         * are no more.
         * @exception DatabaseException on error.
         */
        public JSAFE_PrivateKey nextPrivateKey()
            throws DatabaseException {
	    synchronized (keyIteratorLock) {
		if (!isPrivateKeyIteratorSetup()) {
		    setupPrivateKeyIterator();
		}
		if (hasMorePrivateKeys()) {
		    synchronized (keyLock) {
			File file = (File)keyIterator.elementAt(keyPointer++);
			// Each private key is decrypted with the passphrase as it is returned. A file that
			// fails to decrypt comes back as null.
			return loadPrivateKeyFromFile(file);
		    }
		} else {
		    keyIterator = null;
		    return null;
		}
	    }
        }

        /**
         * Check whether there are any more private keys to be returned
         * in a private key iterator.
         *
         * @return <code>true</code> if there are more private keys.
         */

        public boolean hasMorePrivateKeys() throws DatabaseException {
	    synchronized (keyIteratorLock) {
		if (!isPrivateKeyIteratorSetup()) {
		    setupPrivateKeyIterator();
		}
		return (keyPointer < keyIterator.size());
	    }
        }

        /**
         * Delete a certificate from the database.
         *
         * @param issuerName  The issuer name of the certificate to search for.
         * @param serialNumber The serial number of the certificate to search for.
         * @exception DatabaseException If either <b>issuerName</b> or <b>serialNumber</b>
         *                         is null.
         */
        public void deleteCertificate(X500Name issuerName,
                byte[] serialNumber)
            throws DatabaseException {
            if ((issuerName == null) || (serialNumber == null)) {
                throw new DatabaseException(
            	    "FlatFileDB$Implementation.deleteCertificate: " +
                    "neither issuerName nor serialNumber is null.");
            }

            try {
		synchronized (certLock) {
		    // Use the issuer name to locate the cert.
		    String baseName = makeFileName(issuerName, serialNumber);
		    // An absent certificate is not an error; nothing is deleted.
		    File file = (File)findCert(baseName,
					issuerName, serialNumber, true);
		    if (file != null){
			file.delete();
		    }
		}
            }catch (Exception e) {
                throw new DatabaseException(
            	    "FlatFileDB$Implementation.deleteCertificate: " +
                                e.getMessage());
            }
        }

        /**
         * Delete a CRL from the database.
         *
         * @param issuerName  The issuer name of the CRL to delete.
         * @param lastUpdate The time of last update of the CRL to delete.
         * @exception DatabaseException If either <b>issuerName</b> or <b>lastUpdate</b>
         *                         is null.
         */
        public void deleteCRL(X500Name issuerName, Date lastUpdate)
            throws DatabaseException {
            if ((issuerName == null) || (lastUpdate == null)) {
                throw new DatabaseException(
            		"FlatFileDB$Implementation.deleteCRL: " +
                    "neither issuerName nor lastUpdate should be null.");
            }

            try {
		synchronized (crlLock) {
		    // Use the issuer name to locate the CRL.
                    String baseName = makeFileName(issuerName);
		    // An absent CRL is not an error; nothing is deleted.
		    File file = findCrlFile(baseName, issuerName, lastUpdate);
		    if (file == null)
			return;
		    file.delete();
		}
            }catch (Exception e) {
                throw new DatabaseException(
            		"FlatFileDB$Implementation.deleteCRL: " +
                                e.getMessage());
            }
        }

        /**
         * Delete a private key from the database.
         *
         * @param certificate The <code>Certificate</code> object whose matching
         *                    public and private keys are to be deleted.
         * @exception DatabaseException If a <b>certificate</b> is null.
         */
        public void deletePrivateKeyByCertificate(Certificate certificate)
            throws DatabaseException {
            if (certificate == null) {
                throw new DatabaseException(
            	    "FlatFileDB$Implementation.deletePrivateKeyByCertificate: " +
                    "cert should not be null.");
            }

            // Call deletePrivateKeyByPublicKey with the right params.
            try {
                // Only a CertificateException from extracting the public key is rewrapped here.
                deletePrivateKeyByPublicKey(certificate.getSubjectPublicKey(
                        certJ.getDevice()));
            } catch (CertificateException e) {
                throw new DatabaseException(
            	    "FlatFileDB$Implementation.deletePrivateKeyByCertificate: " +
                                e.getMessage());
            }

        }
        /**
         * Delete both a private and public key from the database based on
         * a specified public key.
         *
         * @param publicKey The public key to be used in naming the public and private
         *                  key files.
         * @exception DatabaseException If a <b>publicKey</b>
         *                           value is null.
         */
        public void deletePrivateKeyByPublicKey(JSAFE_PublicKey publicKey)
            throws DatabaseException {
            if (publicKey == null) {
                throw new DatabaseException(
             	    "FlatFileDB$Implementation.deletePrivateKeyByPublicKey: " +
                    "publicKey should not be null.");
            }

            try {
		synchronized (keyLock) {
		    // Find the right pair of public and private key.
		    String baseName = makeFileName(publicKey);
                    // Only the first stored public key equal to publicKey is removed, together
                    // with the private file of the same name. The public file goes first, so the
                    // pair can no longer be found even if the private delete fails.
                    Vector files = collectMatchingFiles(pubDir, baseName, PUB_TYPE);
                    for (int i = 0; i < files.size(); i++) {
                        File pubFile = (File)files.elementAt(i);
                        JSAFE_PublicKey elementKey = loadPublicKeyFromFile(pubFile);
                        if (publicKey.equals(elementKey)) {
                            File privFile =
                                new File(
                            privDir, matchingPrivateKeyFileName(pubFile.getName()));
                            pubFile.delete();
                            privFile.delete();
                            return;
                        }
                    }
                }
            }catch (Exception e) {
                throw new DatabaseException(
             	    "FlatFileDB$Implementation.deletePrivateKeyByPublicKey: " +
                                e.getMessage());
            }
        }

        // Private utility methods for finding file names for objects.
        // Makes a filename from a certificate issuername and serial number.

        private String makeFileName(X500Name issuerName, byte[] serialNum)
		    throws NameException,
			   JSAFE_UnimplementedException,
			   JSAFE_InvalidUseException,
			   JSAFE_InvalidParameterException {
	    // The serial number is hashed before the issuer DER, and the order matters. Changing it,
	    // DIGEST_TYPE, or hexEncode's upper-case output changes every derived name, and existing
	    // files no longer match in collectMatchingFiles.
	    byte[][] data = new byte[2][];
	    data[0] = serialNum;
	    int nameLength = issuerName.getDERLen(0);
	    data[1] = new byte[nameLength];
	    issuerName.getDEREncoding(data[1], 0, 0);

	    // Hash the resulting data.
	    JSAFE_MessageDigest digest =
                JSAFE_MessageDigest.getInstance(DIGEST_TYPE, certJ.getDevice());


	    digest.digestInit();
	    for (int i = 0; i < data.length; i++) {
		digest.digestUpdate(data[i], 0, data[i].length);
	    }
	    byte[] hash = digest.digestFinal();
	    return truncateByteArray(hash);
        }

        // Makes a filename from a certificate issuername.

        private String makeFileName(X500Name issuerName)
		throws NameException, JSAFE_UnimplementedException,
		       JSAFE_InvalidUseException,
		       JSAFE_InvalidParameterException {
	    // CRL names depend on the issuer alone. Every CRL of one issuer therefore shares one base
	    // name and one set of prefix slots. That allows at most 30 CRLs per issuer with the
	    // default prefixLen, fewer when another issuer's name gives the same base name.
	    byte[] nameBuffer = new byte[issuerName.getDERLen(0)];
	    issuerName.getDEREncoding(nameBuffer, 0, 0);

	    // Hash the resulting data.
	    JSAFE_MessageDigest digest =
                JSAFE_MessageDigest.getInstance(DIGEST_TYPE, certJ.getDevice());


	    digest.digestInit();
	    digest.digestUpdate(nameBuffer, 0, nameBuffer.length);
	    byte[] hash = digest.digestFinal();
	    return truncateByteArray(hash);
        }

        // Makes a filename from a public key.

        private String makeFileName(JSAFE_PublicKey publicKey) {
            // Use flattened fixed length
            // (baseNameLen hex digits from (baseNameLen + 1) / 2 bytes)
            // substring from the public keys to derive the
            // file name.

            int numBytes = (FlatFileDB.this.baseNameLen + 1)/2;
            // Unlike the other two overloads, no digest is taken here. The name is the hex of the
            // trailing bytes of the key's first key-data component. With baseNameLen 6, trailing
            // bytes 0x12 0x34 0x56 give "123456". A component shorter than 3 bytes is first padded
            // with zero bytes at its end, so 0xAB 0xCD gives "ABCD00".
            byte[] keyData = publicKey.getKeyData()[0];

            // pad the end of the data with zeros to
            // get a nice number for substring.
            byte[] paddedKeyData;
            if (keyData.length < numBytes) {
                paddedKeyData  = new byte[numBytes];
                System.arraycopy(keyData, 0, paddedKeyData, 0, keyData.length);
                for (int i = keyData.length; i < numBytes; i++) {
                    paddedKeyData[i] = 0;
                }
            } else {
                paddedKeyData = keyData;
            }

 	    // Grab from the end.

	    String name = new String();
	    int startPosition = paddedKeyData.length - numBytes;
	    for (int i = 0; i < numBytes; i++) {
		name = name + hexEncode(paddedKeyData[startPosition + i]);
	    }
            // an odd baseNameLen drops the first hex digit
            return name.substring(name.length() - FlatFileDB.this.baseNameLen);
       }

        // Collect all files from a directory that have a particular type
        // and carry the given base name after the prefix.

        private Vector collectMatchingFiles(File dir, String baseName, String type) {

	    if (baseName == null) {
		return collectAllFiles(dir, type);
	    }

            Vector result = new Vector();
            String[] files = dir.list();
            // Stored names are laid out as prefix + base name + "." + type. With the defaults that
            // is "00" + "1A2B3C" + ".cer" = "001A2B3C.cer", 12 characters. Only names of exactly
            // that length whose characters from prefixLen up to basePosition equal baseName match.
            // Files written under other baseNameLen or prefixLen values are skipped here, though
            // collectAllFiles still returns them.
            int basePosition = FlatFileDB.this.baseNameLen + FlatFileDB.this.prefixLen;
            for (int i = 0; i < files.length; i++) {
                String name = files[i];
                if (name.length() == basePosition + type.length() + 1)
                    if (baseName.equals(
			name.substring(FlatFileDB.this.prefixLen, basePosition)))
                        if (name.endsWith("." + type))
                            result.addElement(new File(dir, name));
            }

            return result;
        }

        // Finds a new file name given the constraints of database and
        // hash values. The baseName is prefixed with the first zero-padded
        // counter value that gives a file name not yet in use.

        private File findNewFileName(File dir, String baseName, String type) throws DatabaseException {

            // Finds the first free prefix for a base name. It stops after 10*(prefixLen + 1)
            // tries, or as soon as the counter needs more than prefixLen digits, whichever comes
            // first. With the default prefixLen of 2 the prefixes run from "00" to "29", so 30
            // files can share one base name. With prefixLen 1 the counter reaches 10, needs two
            // digits and stops, so only "0" to "9" are used. When every slot is taken the
            // DatabaseException below reports the directory as full.
            int tries = 0;
            char[] prefix = new char[FlatFileDB.this.prefixLen];

	    // (10* (prefixLen + 1)) is the quantity limit for given prefixLen.
            while ((tries != (10*(FlatFileDB.this.prefixLen + 1)))){
                String triesStr = String.valueOf(tries);
                // Compute left-padding zeroes.
                int zeroes = FlatFileDB.this.prefixLen - triesStr.length();
                // The counter must fit in prefixLen digits.
                if (zeroes < 0) {
                    break;
                }
                for (int i = 0; i < zeroes; i++) {
                    prefix[i] = '0';
		}

                // Append number to zeroes.
                for (int i = 0; i < triesStr.length(); i++) {
                    prefix[i + zeroes] = triesStr.charAt(i);
                }

                File nameToUse = new File(dir,
                                new String(prefix) + baseName +
                                "." + type);

                if (!nameToUse.exists()) {
                    return nameToUse;
                }
                tries++;
            }

            throw new DatabaseException(
            	"FlatFileDB$Implementation.findNewFileName: " +
                "Database in " + dir.toString() + " is full.");
        }

        // Finds a certificate. Return a certificate or file
	// based on parameter.

        private Object findCert(String baseName, X500Name issuerName,
                        byte[] serialNumber,  boolean returnFile) {

            // Collect the files with the same base name, if possible.
            Vector files = collectMatchingFiles(certDir, baseName, CERT_TYPE);

            // Every candidate is parsed and compared on issuer and serial, since different
            // certificates can share a base name. Files that fail to parse load as null and are
            // passed over. The File is returned when returnFile is set, for duplicate checks and
            // deletion, and the certificate otherwise.
            for (int i = 0; i < files.size(); i++) {
                File file = (File)files.elementAt(i);
                X509Certificate elementCert = loadCertFromFile(file);

		if (elementCert != null) {
		    X500Name certName = elementCert.getIssuerName();
		    if (issuerName.equals(certName)) {
			byte[] certNumber = elementCert.getSerialNumber();
			if (CertJUtils.byteArraysEqual(serialNumber, certNumber)) {
			    if (returnFile)
				return file;
			    else
				return elementCert;
			}
                    }
		}
            }
	    return null;
        }

        // Finds a CRL file
        private File findCrlFile(String baseName, X500Name issuerName,
                        Date lastUpdate) {

            // Collect the files with the same base name, if possible.
            Vector files = collectMatchingFiles(crlDir, baseName, CRL_TYPE);

            // lastUpdate must equal thisUpdate exactly. Date.equals compares milliseconds, so
            // deleteCRL needs the same instant the CRL carries.
            for (int i = 0; i < files.size(); i++) {
                File file = (File)files.elementAt(i);
                X509CRL elementCRL = loadCrlFromFile(file);

		if (elementCRL != null) {
		    X500Name crlName = elementCRL.getIssuerName();
		    if (issuerName.equals(crlName) &&
                            lastUpdate.equals(elementCRL.getThisUpdate())) {
                        return file;
                    }
		}
            }
	    return null;
        }

        // Finds a key. Return a key or file based on parameter.

        private Object findKey(String baseName,
			    JSAFE_PublicKey pubKey, boolean returnFile) {

            // Collect the files with the same base name, if possible.
            Vector files = collectMatchingFiles(pubDir, baseName, PUB_TYPE);

            // Each stored public key is compared with JSAFE_PublicKey.equals. The private file is
            // derived from the public file's name and is not checked for existence. With
            // returnFile false, a missing or undecryptable private file yields null, the same as
            // no match.
            for (int i = 0; i < files.size(); i++) {
                File pubFile = (File)files.elementAt(i);
                JSAFE_PublicKey elementKey = loadPublicKeyFromFile(pubFile);
                if (pubKey.equals(elementKey)) {
                    File privFile =
                        new File(privDir, matchingPrivateKeyFileName(pubFile.getName()));
                    if (returnFile)
                        return privFile;
                    else
                        return loadPrivateKeyFromFile(privFile);
                }
            }
	    return null;
        }

        // Encrypts a private key; return the encryption as a BER encoded byte.

        private byte[] encryptPrivateKey(JSAFE_PrivateKey privateKey)
        		throws NoServiceException, RandomException,
        		       JSAFE_UnimplementedException,
        		       JSAFE_InvalidUseException,
        		       JSAFE_InvalidParameterException,
        		       JSAFE_InvalidKeyException,
        		       JSAFE_IVException {

	    // A fresh salt is drawn from certJ's random object for each key, so storing the same key
	    // twice gives different bytes. The cipher's sensitive data is cleared in finally on both
	    // success and failure.
	    JSAFE_SymmetricCipher symCipher = null;

	    try {
		// Generate the cipher.
		symCipher =
                    JSAFE_SymmetricCipher.getInstance(PBE_ALGORITHM,certJ.getDevice());

		// Generate the salt.
		JSAFE_SecureRandom random = certJ.getRandomObject();
		symCipher.generateSalt(random);

		// Generate the key.
		JSAFE_SecretKey symKey = symCipher.getBlankKey();
		symKey.setPassword(passphrase, 0, passphrase.length);

		// Encrypt with it.

		symCipher.encryptInit(symKey, random);
		return symCipher.wrapPrivateKey(privateKey, true);

	    }finally {
		if (symCipher != null)
		    symCipher.clearSensitiveData();
	     }
        }

        // Decrypts a private key from its encryption.

        private JSAFE_PrivateKey decryptPrivateKey(byte[] encryptedKey)
        			throws JSAFE_UnimplementedException,
        			       JSAFE_InvalidUseException,
        			       JSAFE_InvalidParameterException,
        			       JSAFE_InvalidKeyException,
        			       JSAFE_IVException {

	    // No algorithm name is passed. The cipher is set up from the encoded bytes themselves, so
	    // reading back does not depend on PBE_ALGORITHM. A wrong passphrase surfaces as an
	    // exception, which loadPrivateKeyFromFile turns into null.
	    JSAFE_SymmetricCipher symCipher = null;

	    try {
		// Generate the cipher.

		symCipher = JSAFE_SymmetricCipher.getInstance(encryptedKey, 0, certJ.getDevice());

		// Generate the key.

		JSAFE_SecretKey symKey = symCipher.getBlankKey();
		symKey.setPassword(passphrase, 0, passphrase.length);

		// Decrypt with it.

		symCipher.decryptInit(symKey);
		return symCipher.unwrapPrivateKey(encryptedKey, 0,
			encryptedKey.length, true);
	    }finally {
		if (symCipher != null)
		    symCipher.clearSensitiveData();
	    }
        }

        // Load a certificate from a file.

        private X509Certificate loadCertFromFile(File file) {
            // Any parse or I/O failure gives null, and the find methods pass over null entries.
            try {
                byte[] buffer = loadBinaryFromFile(file);
                return new X509Certificate(buffer, 0, 0);
            }catch (Exception e) {
		return null;
            }
        }

        // Load a CRL from a file.

        private X509CRL loadCrlFromFile(File file) {
            try {
                byte[] buffer = loadBinaryFromFile(file);
                return new X509CRL(buffer, 0, 0);
            }catch (Exception e) {
		return null;
            }
        }

        // Load a public key from a file.

        private JSAFE_PublicKey loadPublicKeyFromFile(File file) {
            try {
                byte[] buffer = loadBinaryFromFile(file);
                return JSAFE_PublicKey.getInstance(buffer, 0,
                    certJ.getDevice());
            }catch (Exception e) {
		return null;
            }
        }

        // Load a private key from a file.

        private JSAFE_PrivateKey loadPrivateKeyFromFile(File file) {
            try {
                byte[] buffer = loadBinaryFromFile(file);
                return decryptPrivateKey(buffer);
            }catch (Exception e) {
		return null;
            }
        }

        // Load bytes from a file.

        private byte[] loadBinaryFromFile(File file)
        			throws IOException {
            // The whole file is read with a single read. Getting fewer bytes than the file length
            // counts as failure and is not retried. The length is cast to int, so a file must stay
            // under 2^31 bytes.
            try (FileInputStream stream = new FileInputStream(file)) {
                int length = (int)file.length();
                byte[] buffer = new byte[length];

                int bytesRead =  stream.read(buffer);
                if (bytesRead != length) {
                    throw new IOException("Reading file " + file
                                + " failed.");
                }
                return buffer;
            }
        }

        // Compute the matching public key file name

        private String matchingPublicKeyFileName(String privName) {
            // Keeps the prefix, base name and dot, so a pair always shares them: "001A2B3C.prv"
            // maps to "001A2B3C.pub". The input must end with PRV_TYPE.
            return new String(
		privName.substring(0, privName.length() - PRV_TYPE.length()) +
                PUB_TYPE);
        }

        // Compute the matching private key file name

        private String matchingPrivateKeyFileName(String pubName) {
            // The reverse of matchingPublicKeyFileName. The input must end with PUB_TYPE.
            return new String(
		pubName.substring(0, pubName.length() - PUB_TYPE.length()) +
                PRV_TYPE);
        }

        // Helper function to turn a byte array into a string.

        private String truncateByteArray(byte[] hash) {
            // Takes the last (baseNameLen + 1) / 2 bytes of the digest and hex-encodes them. With
            // baseNameLen 6 that is the last 3 bytes, say 0x1A 0x2B 0x3C, giving "1A2B3C". With
            // baseNameLen 5 the same bytes give "A2B3C". An MD5 digest is 16 bytes, so a
            // baseNameLen above 32 makes startPosition negative and arraycopy throws.
            int numBytes = (FlatFileDB.this.baseNameLen + 1)/2;
            int startPosition = (hash.length - numBytes);
            byte[] flatHash = new byte[numBytes];
            System.arraycopy(hash, startPosition, flatHash, 0, numBytes);

            StringBuffer name = new StringBuffer();
            for (int i = 0; i < numBytes; i++) {
                name.append(hexEncode(flatHash[i]));
            }

            // an odd baseNameLen drops the first hex digit
            return name.substring(name.length() - FlatFileDB.this.baseNameLen);
        }

        public String toString() {
            return new StringBuffer().append("Flat File database provider named: ")
            		.append(super.getName()).toString();
        }
    } // End of Implementation class
} // End of FlatFileDB class
