;; Builds a layout, tries to sign it and checks a key string, as the README runs it.
(require '[pelverel.db.enterprise :as enterprise])

(defn- show [f]
  (println (try (f) (catch Exception e (str (ex-message e) " " (ex-data e))))))

(let [[server-n valid-until-epoch license-id] (map parse-long *command-line-args*)]
  (show #(vec (enterprise/generate-license-key server-n valid-until-epoch license-id)))
  (show #(enterprise/formatted-license-key server-n valid-until-epoch license-id))
  (show #(enterprise/decode-formatted-key (last *command-line-args*))))
