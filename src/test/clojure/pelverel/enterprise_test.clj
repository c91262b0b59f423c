;; Tests the license-key functions with a secp256k1 key made at load time, covering the 32-byte
;; layout, the dotted base58 form of layout and signature, refusal of bad key strings, and signing
;; with key recovery. Formatting only works under with-redefs, which points crypto/sign-message at
;; this key. A key signed that way is expected to be refused with an invalid-signature error.
(ns pelverel.enterprise-test
  (:require [alphabase.core :as alphabase]
            [clojure.string :as str]
            [clojure.test :refer [deftest is]]
            [pelverel.crypto :as crypto]
            [pelverel.db.enterprise :as enterprise])
  (:import (java.util HexFormat)
           (org.web3j.crypto Keys Sign)))

;; a key made here, whose public key is not in the known set
(def private-key (.getPrivateKey (Keys/createEcKeyPair)))
(def private-hex (.toString private-key 16))
;; Compressed form, 02 or 03 then x, so it compares directly with what pub-key-from-message
;; returns.
(def public-hex (.formatHex (HexFormat/of) (.getEncoded (Sign/publicPointFromPrivate private-key) true)))
(def layout (enterprise/generate-license-key 5 1893456000000 42))

(def test-signed-key
  (let [sign crypto/sign-message]
    (with-redefs [crypto/sign-message (fn [message _] (sign message private-hex))]
      (enterprise/formatted-license-key 5 1893456000000 42))))

(defn- refusal [key-string]
  (try (enterprise/decode-formatted-key key-string)
       (catch clojure.lang.ExceptionInfo e [(ex-message e) (:error (ex-data e))])))

(deftest generate-license-key
  (is (= 32 (alength layout)))
  (is (= {:v 1 :n 5 :until 1893456000000 :id 42} (#'enterprise/decode-license-key layout)))
  (is (thrown? AssertionError (enterprise/generate-license-key (inc Short/MAX_VALUE) 0 1))))

(deftest formatted-license-key
  ;; Without the redefinition, formatting is expected to throw.
  (is (thrown? Exception (enterprise/formatted-license-key 5 1893456000000 42)))
  (let [[head sig] (str/split test-signed-key #"\.")]
    (is (= (seq layout) (seq (alphabase/base58->bytes head))))
    (is (= public-hex (crypto/pub-key-from-message layout (alphabase/base-to-base sig :base58 :hex))))))

(deftest decode-formatted-key
  (let [[head sig] (str/split test-signed-key #"\.")
        invalid-signature ["Invalid signature for license key." :db/invalid-license]]
    (is (= invalid-signature (refusal test-signed-key)))
    ;; Base58 writes each leading zero byte as one "1", so 19 zero bytes become nineteen "1"s.
    (is (= [(apply str "Invalid license key provided: " (repeat 19 "1")) :db/invalid-license]
           (refusal (str (alphabase/bytes->base58 (byte-array 19)) "." sig))))
    ;; r = s = 0: no key can be recovered
    (is (= invalid-signature
           ;; Hex 1b is recovery byte 27, then 64 zero bytes for r and s, giving the 65 bytes that
           ;; pub-key-from-message slices.
           (refusal (str head "." (alphabase/base-to-base (apply str "1b" (repeat 128 "0")) :hex :base58)))))))

(deftest sign-and-recover
  (let [sig (crypto/sign-message layout private-hex)]
    (is (= public-hex (crypto/pub-key-from-message layout sig)))
    ;; A signature over a different layout recovers another key or throws, which is mapped to nil.
    (is (not= public-hex (try (crypto/pub-key-from-message (enterprise/generate-license-key 5 0 42) sig)
                              (catch Exception _ nil))))))
