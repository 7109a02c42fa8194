// Stand-in for the delegation library's base service that a browser binds for a Trusted Web
// Activity: hands on to androidx.browser's TrustedWebActivityService and keeps the verified
// browser's Token in the app's SharedPreferences.
package L;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

public class BaseDelegateService extends TrustedWebActivityService {
    @Override
    public TokenStore getTokenStore() {
        final SharedPreferences prefs = getSharedPreferences("L.BaseDelegateService", MODE_PRIVATE);
        return new TokenStore() {
            @Override
            public void store(Token token) {
                prefs.edit().putString("token", token == null
                        ? null : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
            }

            @Override
            public Token load() {
                String token = prefs.getString("token", null);
                return token == null ? null : Token.deserialize(Base64.decode(token, Base64.NO_WRAP));
            }
        };
    }
}
