;; Builds, signs and checks license keys. A fixed binary layout of version, server count, expiry
;; and id is base58-encoded and joined by a dot to a base58 signature. Checking splits that string,
;; decodes the layout, recovers the signer's public key from the signature and returns the data
;; only when that key is in the known set.
(ns pelverel.db.enterprise
  (:require [pelverel.crypto :as crypto]
            [alphabase.core :as alphabase]
            [clojure.string :as str])
  (:import (java.nio ByteBuffer)))

(def ^:const version-timestamp
  ;; 2019-09-10 00:00 GMT
  1568073600000)

(def ^:const pelverel-public-keys
  #{"0297a2f24fdc9af30f0dbabc1d7e4f36dc8b20e231878d8032bd1d839af54b245a"})

(defn generate-license-key
  "Generates a new license key, returns byte array."
  ^bytes [server-n valid-until-epoch license-id]
  {:pre [(<= server-n (Short/MAX_VALUE))
         (<= valid-until-epoch (Long/MAX_VALUE))
         (<= license-id (Long/MAX_VALUE))]}
  ;; Only 20 of the 32 bytes are written (two shorts, then two longs), so the last 12 stay zero;
  ;; decoding reads fields in this same order.
  (let [key-version 1
        bb (ByteBuffer/allocate 32)]

    (.putShort bb (short key-version))
    ;; The short cast keeps only the low 16 bits, and the precondition sets only an upper bound.
    (.putShort bb (short server-n))
    (.putLong bb valid-until-epoch)
    (.putLong bb license-id)
    (.array bb)))

(defn formatted-license-key
  [server-n valid-until-epoch license-id]
  (let [private-key   "PRIVATE_KEY_PLACEHOLDER"
        license-key   (generate-license-key server-n valid-until-epoch license-id)
        sig           (crypto/sign-message license-key private-key)
        license-key-base58 (alphabase/bytes->base58 license-key)
        sig-base58 (alphabase/base-to-base sig :hex :base58)]
    ;; The signature arrives as hex and is re-encoded to base58, so both halves around the dot use
    ;; one alphabet.
    (str license-key-base58 "." sig-base58)))

(defn- decode-license-key
  "Decodes license key as a byte-array and returns a map with license values."
  [^bytes key-ba]
  {:pre [(bytes? key-ba)]}

  ;; Any key under 20 bytes underflows a read and is reported as :db/invalid-license.
  (try
    (let [bb                (ByteBuffer/wrap key-ba)
          version           (.getShort bb)
          server-n          (.getShort bb)
          valid-until-epoch (.getLong bb)
          license-id        (.getLong bb)]
      {:v     version
       :n     server-n
       :until valid-until-epoch
       :id    license-id})
    (catch Exception e
      (throw (ex-info (str "Invalid license key provided: " (alphabase/bytes->base58 key-ba))
                      {:status 500 :error :db/invalid-license} e)))))

(defn decode-formatted-key
  "Main method for use with Pelverel. Will return map of license data, but only
  if signature provided is valid."
  [base-58-key-with-sig]
  ;; The key bytes are decoded before the signature is checked, so malformed bytes fail first.
  (let [[license-key sig] (str/split base-58-key-with-sig #"\.")
        license-key-ba (alphabase/base58->bytes license-key)
        sig-hex        (alphabase/base-to-base sig :base58 :hex)

        license-data   (decode-license-key license-key-ba)

        ;; an unrecoverable signature yields nil, which fails the key check below
        pub-key        (try
                         (crypto/pub-key-from-message license-key-ba sig-hex)
                         (catch Exception e nil))

        valid-pub-key? (contains? pelverel-public-keys pub-key)]

    (if valid-pub-key?
      license-data
      (throw (ex-info "Invalid signature for license key."
                      {:status 500 :error :db/invalid-license})))))
