;; Stand-in for the outside library alphabase, which is served on Clojars only: just the three
;; functions that pelverel.db.enterprise calls. Base58 (Bitcoin alphabet) is handed on to
;; novacrypto's Base58, hex to java.util.HexFormat.
(ns alphabase.core
  (:import (io.github.novacrypto.base58 Base58)
           (java.util HexFormat)))

(defn bytes->base58
  ^String [^bytes data]
  (Base58/base58Encode data))

(defn base58->bytes
  ^bytes [^String s]
  (Base58/base58Decode s))

(defn base-to-base
  "Re-encodes a string from one base to another, :hex or :base58."
  [value from to]
  (let [data (case from
               :hex    (.parseHex (HexFormat/of) value)
               :base58 (base58->bytes value))]
    (case to
      :hex    (.formatHex (HexFormat/of) data)
      :base58 (bytes->base58 data))))
