;; secp256k1 ECDSA over the SHA-256 hash of a message, with recovery of the signer's public key.
(ns pelverel.crypto
  (:import (java.math BigInteger)
           (java.util Arrays HexFormat)
           (org.web3j.crypto ECKeyPair Hash Sign Sign$SignatureData)))

(defn sign-message
  "Signs message bytes with a hex private key, returns hex of the recovery id, r and s."
  [^bytes message ^String private-key]
  (let [key-pair (ECKeyPair/create (BigInteger. private-key 16))
        sig      (Sign/signMessage (Hash/sha256 message) key-pair false)]
    (.formatHex (HexFormat/of) (byte-array (concat (.getV sig) (.getR sig) (.getS sig))))))

(defn pub-key-from-message
  "Recovers the signer's public key from message bytes and a hex signature, as compressed hex."
  [^bytes message ^String sig-hex]
  (let [sig (.parseHex (HexFormat/of) sig-hex)
        pub (Sign/signedMessageHashToKey (Hash/sha256 message)
                                         (Sign$SignatureData. (aget sig 0)
                                                              (Arrays/copyOfRange sig 1 33)
                                                              (Arrays/copyOfRange sig 33 65)))]
    ;; the recovered key is x then y; the prefix carries y's parity
    (str (if (.testBit pub 0) "03" "02") (format "%064x" (.shiftRight pub 256)))))
