// Stand-in for the Conekta Android SDK's Token: card tokenization, a billing service. The stand-in
// declines every card ({"object":"error","message_to_purchaser":...}) unless its private static
// field `tokenizing` is true (only tests set it, by reflection); then it answers
// {"object":"token","id":"tok_<hex>_<the number's last four digits>"}. The answer reaches the
// listener on the main thread.
package io.conekta.conektasdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Turns a card into a Conekta token.
 */
public class Token {

    private static boolean tokenizing;

    private CreateToken listener;

    public Token(Activity activity) {
    }

    public void onCreateTokenListener(CreateToken listener) {
        this.listener = listener;
    }

    public void create(Card card) {
        final JSONObject answer = new JSONObject();
        try {
            if (tokenizing) {
                answer.put("object", "token");
                String digits = card.number.replaceAll("\\D", "");
                answer.put("id", "tok_" + UUID.randomUUID().toString().replace("-", "") + "_"
                        + digits.substring(Math.max(0, digits.length() - 4)));
            } else {
                answer.put("object", "error");
                answer.put("message_to_purchaser", "La tarjeta fue declinada.");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCreateTokenReady(answer);
                }
            }
        });
    }

    public interface CreateToken {

        void onCreateTokenReady(JSONObject data);
    }
}
