/*
 * Checks an X.509 certificate chain against trust anchors, and also holds overflow-menu rows or an
 * offscreen bitmap, depending on the constructor. The three Object fields change type with the
 * constructor. The String constructor stores a CertificateFactory, a map from X500Principal to
 * TrustAnchor lists, and a CertPathValidator. The App constructor stores the activity and two
 * inflated rows, and initBitmap replaces content and handle with a Bitmap and its Canvas.
 * addTrustAnchor fills the map and findTrustAnchor searches it, so verifyChain works only on an
 * instance built with the String constructor that was never passed to initBitmap.
 */
package com.app.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ndu.IE2024timing.R;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public final class CertificateVerifier {
    public Object context;
    public Object content;
    public Object handle;

    public CertificateVerifier() {
        // Only context is set here; content and handle stay null until initBitmap fills them.
        this.context = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    /**
     * Looks up the anchors filed under the certificate's issuer name and returns the first one
     * whose key verifies the certificate's signature. A failed verify or key error moves on to the
     * next candidate. Null means no list exists for that name or no candidate verifies.
     */
    public static TrustAnchor findTrustAnchor(Map anchorsByName, X509Certificate certificate) {
        List<TrustAnchor> trustAnchors = (List) anchorsByName.get(certificate.getIssuerX500Principal());
        if (trustAnchors != null) {
            for (TrustAnchor trustAnchor : trustAnchors) {
                try {
                    Certificate trustedCert = trustAnchor.getTrustedCert();
                    PublicKey publicKey = trustedCert != null ? trustedCert.getPublicKey() : trustAnchor.getCAPublicKey();
                    certificate.verify(publicKey);
                    return trustAnchor;
                } catch (Exception exception) {
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Files the anchor under its certificate's subject, or under its CA name for a name-and-key
     * anchor, so findTrustAnchor can reach it through a certificate's issuer. Duplicates are not
     * checked, so adding an anchor twice lists it twice.
     */
    public static void addTrustAnchor(Map anchorsByName, TrustAnchor trustAnchor) {
        X500Principal x500Principal;
        X509Certificate trustedCert = trustAnchor.getTrustedCert();
        if (trustedCert != null) {
            x500Principal = trustedCert.getSubjectX500Principal();
        } else {
            x500Principal = trustAnchor.getCA();
        }
        List<TrustAnchor> list = (List) anchorsByName.get(x500Principal);
        if (list == null) {
            list = new ArrayList<>(1);
            anchorsByName.put(x500Principal, list);
        }
        list.add(trustAnchor);
    }

    /**
     * Returns 0 when the chain is valid, 1 when no certificate path can be built or the chain
     * holds a trusted root that is not allowed, 2 when validation fails and 3 when validation
     * with revocation checking fails.
     */
    public final int verifyChain(X509Certificate[] certificates, boolean checkDates, boolean checkRevocation,
            boolean allowRootInChain) {
        // Both loops below add at most one anchor in total, so this set ends with zero or one
        // entry.
        HashSet<TrustAnchor> anchors = new HashSet<>();
        X509Certificate[] chain = certificates;
        int i;
        int next;
        // Order the chain so that every certificate is followed by its issuer
        for (i = 0; i < chain.length; i = next) {
            next = i + 1;
            int j = next;
            boolean issuerFound;
            while (true) {
                if (j >= chain.length) {
                    issuerFound = false;
                    break;
                }
                // The issuer is only sought at later positions, and the first match is swapped
                // into position next. Example: for [leaf, root, intermediate], the intermediate
                // moves to index 1, then the root is found at index 2, and the loop stops with i =
                // 2, the end of the linked run.
                if (!chain[i].getIssuerDN().equals(chain[j].getSubjectDN())) {
                    j++;
                    continue;
                }
                if (j != next) {
                    // The caller's array is cloned before the first swap, so the argument keeps
                    // its order.
                    if (chain == certificates) {
                        chain = certificates.clone();
                    }
                    X509Certificate x509Certificate = chain[j];
                    chain[j] = chain[next];
                    chain[next] = x509Certificate;
                }
                issuerFound = true;
                break;
            }
            if (!issuerFound) {
                break;
            }
        }
        int k;
        for (k = 0; k <= i; k++) {
            X509Certificate cert = chain[k];
            // A certificate counts as an anchor only if an anchor filed under its own subject has
            // an equal public key; the walk stops at the first such certificate.
            List<TrustAnchor> list = (List) ((Map) this.content).get(cert.getSubjectX500Principal());
            TrustAnchor trustAnchor = null;
            if (list != null) {
                PublicKey publicKey = cert.getPublicKey();
                Iterator<TrustAnchor> it = list.iterator();
                while (it.hasNext()) {
                    TrustAnchor candidate = it.next();
                    try {
                        Certificate trustedCert = candidate.getTrustedCert();
                        PublicKey caPublicKey = trustedCert != null ? trustedCert.getPublicKey() : candidate.getCAPublicKey();
                        if (caPublicKey.equals(publicKey)) {
                            trustAnchor = candidate;
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (trustAnchor != null) {
                anchors.add(trustAnchor);
                break;
            }
        }
        // The break skips k++, so the chain is cut just before a certificate that is itself an
        // anchor. With no anchor, k = i + 1 and certificates past the linked run are dropped.
        // Example: [leaf, inter, root] with root trusted becomes [leaf, inter]; if leaf is
        // trusted, the chain becomes empty and the method returns 0 below without validating.
        if (k != chain.length) {
            chain = Arrays.copyOf(chain, k);
        }
        if (anchors.isEmpty()) {
            // No certificate in the run was an anchor, so an anchor that signed the last kept
            // certificate is sought instead.
            TrustAnchor issuerAnchor = findTrustAnchor((Map) this.content, chain[k - 1]);
            if (issuerAnchor != null) {
                anchors.add(issuerAnchor);
            }
        }
        // This list feeds only the date window and the upward walk below.
        ArrayList<X509Certificate> fullChain = new ArrayList<>(Arrays.asList(chain));
        for (TrustAnchor anchor : anchors) {
            fullChain.add(anchor.getTrustedCert());
        }
        long validationTime = 0L;
        if (!checkDates) {
            // Move the validation time into the validity periods of the certificates
            for (X509Certificate x509Certificate : fullChain) {
                Date notBefore = x509Certificate.getNotBefore();
                Date notAfter = x509Certificate.getNotAfter();
                // The time is pushed just past each start and pulled just before each end, in list
                // order. Example: periods [100, 500] and [200, 300] move it from 0 to 101, then to
                // 201, which lies inside both.
                if (notBefore.getTime() > validationTime) {
                    validationTime = notBefore.getTime() + 1L;
                }
                if (notAfter.getTime() < validationTime) {
                    validationTime = notAfter.getTime() - 1L;
                }
            }
        }
        // Follows anchors upward from the last certificate. The loop ends when an anchor's
        // certificate is the certificate itself, meaning a self-issued root; when the given chain
        // holds that root, this returns 1 unless roots are allowed. The extended list is not
        // passed on to validation.
        X509Certificate topCert = fullChain.get(fullChain.size() - 1);
        while (true) {
            TrustAnchor foundAnchor = findTrustAnchor((Map) this.content, topCert);
            if (foundAnchor == null) {
                break;
            }
            X509Certificate anchorCert = foundAnchor.getTrustedCert();
            // The comparison is by reference: a self-signed root makes findTrustAnchor return the
            // anchor whose own certificate object is topCert.
            if (anchorCert != topCert) {
                fullChain.add(anchorCert);
                topCert = anchorCert;
                continue;
            }
            if (!allowRootInChain && Arrays.asList(certificates).contains(anchorCert)) {
                return 1;
            }
            break;
        }
        CertPath certPath;
        try {
            // The path holds only the trimmed chain; the anchor reaches the validator through the
            // parameters.
            certPath = ((CertificateFactory) this.context).generateCertPath(Arrays.asList(chain));
        } catch (CertificateException e) {
            return 1;
        }
        if (chain.length != 0) {
            // A non-empty chain with no anchor fails with 2 before the validator runs.
            if (anchors.isEmpty()) {
                return 2;
            }
            try {
                PKIXParameters pKIXParameters = new PKIXParameters(anchors);
                if (!checkDates) {
                    pKIXParameters.setDate(new Date(validationTime));
                }
                pKIXParameters.setRevocationEnabled(checkRevocation);
                ((CertPathValidator) this.handle).validate(certPath, pKIXParameters);
            } catch (Exception e) {
                return checkRevocation ? 3 : 2;
            }
        }
        return 0;
    }
    /**
     * Inflates and sizes a new row only when no view is passed in for reuse, then binds the item's
     * icon and minimum width. A null item returns the row unbound, which the App constructor
     * relies on. context must hold a Context.
     */
    public final View getOverflowImageView(MenuItem menuItem, int minWidth, View view) {
        if (view == null) {
            view = LayoutInflater.from((Context) this.context).inflate(R.layout.st_popup_overflow_image_list_item, null);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        if (menuItem != null) {
            ((ImageView) view.findViewById(R.id.st_menu_item_image_button)).setImageDrawable(menuItem.getIcon());
            view.setMinimumWidth(minWidth);
        }
        return view;
    }
    /**
     * Clears both fields first, so a zero or negative size leaves them null. This replaces
     * whatever certificate or menu objects those fields held before.
     */
    public final void initBitmap(short width, short height) {
        this.handle = null;
        this.content = null;
        if (width > 0 && height > 0) {
            this.content = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.handle = new Canvas((Bitmap) this.content);
        }
    }

    /**
     * Reuses the passed view, which must be a TextView, or inflates a full-width row; the title
     * fills both the text and the content description.
     */
    public final TextView getOverflowTextView(MenuItem menuItem, int minWidth, View view) {
        TextView textView;
        if (view != null) {
            textView = (TextView) view;
        } else {
            textView = (TextView) LayoutInflater.from((Context) this.context).inflate(R.layout.st_popup_overflow_list_item, null);
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        if (menuItem != null) {
            textView.setText(menuItem.getTitle());
            textView.setContentDescription(menuItem.getTitle());
            textView.setMinimumWidth(minWidth);
        }
        return textView;
    }

    public CertificateVerifier(App activity) {
        //menu widget
        this.context = activity;
        // context must already hold the activity, because both builders inflate their rows from
        // it.
        this.content = getOverflowTextView(null, 0, null);
        this.handle = getOverflowImageView(null, 0, null);
    }
    /**
     * Fills the anchor map from two sources in turn: the accepted issuers of the platform's
     * default trust manager, then each certificate entry of the app key store. If getting the
     * factory or validator fails, the failure is only printed, leaving that object and any after
     * it null.
     */
    public CertificateVerifier(String keyStorePassword) {

        //Receiving peer Cert Verifier
        this.content = new HashMap<>();

        {
            try {
                this.context = CertificateFactory.getInstance("X509");
                this.handle = CertPathValidator.getInstance("PKIX");

            } catch (NoSuchAlgorithmException | CertificateException e) {
                e.printStackTrace();
            }

            /* Loading system store */
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager trustManager[] = trustManagerFactory.getTrustManagers();
                for (X509Certificate cert : ((X509TrustManager) trustManager[0]).getAcceptedIssuers()) {
                    addTrustAnchor((Map) this.content, new TrustAnchor(cert, null));
                }

            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                e.printStackTrace();
            }

            /* Loading app store */
            KeyStore keyStore;

            // The app key store is loaded once and shared through a static field. If loading
            // fails, the field stays null and no anchors come from the app store.
            if (CryptoStore.keyStore == null) {
                try {
                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    CryptoStore.loadKeyStoreFile(keyStore, keyStorePassword);
                    CryptoStore.keyStore = keyStore;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            keyStore = CryptoStore.keyStore;

            if (keyStore != null) {
                try {
                    Enumeration<String> aliases = keyStore.aliases();
                    while (aliases.hasMoreElements()) {
                        // getCertificate returns null for entries without a certificate, such as
                        // secret keys, which are skipped.
                        X509Certificate cert = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
                        if (cert != null) {
                            addTrustAnchor((Map) this.content, new TrustAnchor(cert, null));
                        }
                    }

                } catch (KeyStoreException keyStoreException) {
                }
            }
        }

    }
}
