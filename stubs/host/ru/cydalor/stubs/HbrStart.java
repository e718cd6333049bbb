/*
 * The start: runs the app under Robolectric, its host here, as Android would (the Application,
 * then the launcher activity) against the stand-ins. It signs in with the stand-in's mail code,
 * opens a payment that stays unpaid, taps connect (ending in the subscription refusal), prints
 * the texts on the main screen and writes target/start.png. Run it with the README's command.
 */
package ru.cydalor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
public class HbrStart {
    @Test
    public void start() throws Exception {
        HbrServer server = HbrHost.prepare();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Activity main = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                launcher.getComponent().getClassName()), launcher).setup().get();
        HbrHost.until(() -> !HbrHost.texts(main).isEmpty());
        dismissDialogs();
        print("Главный экран", main);

        String email = "start-" + System.currentTimeMillis() + "@mail.example";
        ((EditText) HbrHost.find(main, "Электронная почта")).setText(email);
        HbrHost.click(main, "Отправить код");
        HbrHost.until(() -> server.mailCode(email) != null && HbrHost.find(main, "6 цифр из письма") != null);
        System.out.println("Код из письма для " + email + ": " + server.mailCode(email));
        ((EditText) HbrHost.find(main, "6 цифр из письма")).setText(server.mailCode(email));
        HbrHost.click(main, "Войти");
        HbrHost.until(() -> HbrHost.find(main, "Продлить подписку") != null);
        print("После входа", main);

        HbrHost.click(main, "Продлить подписку");
        Intent next = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity payment = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                next.getComponent().getClassName()), next).setup().get();
        HbrHost.until(() -> HbrHost.texts(payment).stream().anyMatch(text -> text.contains(" дней")));
        HbrHost.click(payment, HbrHost.texts(payment).stream().filter(text -> text.contains(" дней")).findFirst().get());
        HbrHost.click(payment, "Перейти к оплате");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HbrHost.until(() -> HbrHost.find(payment, "Открыть страницу оплаты").getVisibility() == View.VISIBLE);
        print("Оплата (не оплачена)", payment);
        payment.finish();

        // The consent dialog of Android is answered with "allow".
        HbrHost.find(main, "Подключить или отключить VPN").performClick();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        HbrHost.until(() -> HbrHost.texts(main).stream().anyMatch(text -> text.startsWith("Подписка не активна")));
        print("После нажатия на кнопку подключения", main);

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Снимок экрана: target/start.png");
        System.out.println("Запросы к серверу: " + server.requests().size());
    }

    private static void dismissDialogs() {
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        for (String text : HbrHost.texts(activity)) System.out.println("  " + text.replace("\n", "\n  "));
    }
}
