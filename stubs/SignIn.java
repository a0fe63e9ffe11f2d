package stubs;

import android.content.Context;

/**
 * Stand-in for the sign-in service, which can't be had here: it stores a user that ApiServer knows
 * where UserModule and the requests read it, the "usermodule" preferences.
 */
public class SignIn {

	public static void signIn(Context context, String login, String password){
		String[] user = ApiServer.USERS.get(login);
		context.getSharedPreferences("usermodule", Context.MODE_PRIVATE).edit()
				.putString("login", login)
				.putString("password", password)
				.putString("userid", user[1])
				.putString("attendeeid", user[2])
				.commit();
	}
}
