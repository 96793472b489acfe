/*
 * Checks the wallet screens against server state that the tests set up with admin calls. It covers
 * balances and statement rows, M-Pesa top-up, sharing fare between two riders, NHIF entries, CPF
 * contributions, the About screen and offline retry. awaitDialog polls until the latest dialog is
 * of the wanted class and showing, and submit builds on it to fill EditTexts by id and tap submit.
 * waitForBalance waits for the balance to settle with its progress layout gone. rows collects one
 * text per statement row, so order and content can be compared as lists.
 */
package com.lorvalor.tiss_safaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.AmountDialog;
import app.dialogs.AmountPinDialog;
import app.dialogs.MpesaDialog;
import app.dialogs.ShareFareStepOneDialog;
import app.dialogs.ShareFareStepTwoDialog;
import app.util.AppConstants;
import com.lorvalor.tiss_safaris.cpf.Register;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Wallet, top-up, share fare, NHIF, CPF contribution and About. */
public class WalletTest extends AppTest {

    /**
     * All tests except aboutShowsAppName sign in as A; B is created as a second rider only in the
     * share-fare test.
     */
    static final String A = "0722000001", B = "0722000002";

    /** The texts of one view (R.id.name, type or amount) in each statement row of the container. */
    static List<String> rows(ViewGroup container, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView v = container.getChildAt(i).findViewById(id);
            // Children without this id are skipped rather than added as null, so the list counts
            // only the rows that have the view.
            if (v != null) {
                texts.add(v.getText().toString());
            }
        }
        return texts;
    }

    static Dialog awaitDialog(Class<? extends Dialog> cls) {
        // Both checks are needed, because the class check alone could match an earlier dialog of
        // that class that has already been dismissed.
        waitUntil(() -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog of this class, fills its fields (id, text, ...) and taps submit. */
    static Dialog submit(Class<? extends Dialog> cls, Object... fields) {
        Dialog d = awaitDialog(cls);
        // fields alternates an Integer view id and a String text. An odd length makes fields[i +
        // 1] go out of bounds, and a wrong type throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        d.findViewById(R.id.submit).performClick();
        return d;
    }

    static void waitForBalance(String balance) {
        // Matching the text alone is not enough. The view must also be visible and the progress
        // layout gone, so that a value shown during loading, such as N/A, is not taken as the
        // result.
        waitUntil(() -> Wallet.credits.getVisibility() == View.VISIBLE && balance.contentEquals(Wallet.credits.getText())
                && Wallet.progressLayout.getVisibility() == View.GONE);
    }

    @Test
    public void walletShowsBalanceAndLastTenEntriesOnResume() {
        signIn(A);
        // Eleven deposits of 1 to 11 give 1+2+…+11 = 66. Only the last ten are shown, newest
        // first, so row 0 is + 11, row 9 is + 2 and the deposit of 1 drops out.
        for (int i = 1; i <= 11; i++) {
            admin("wallet/deposit", "phone", A, "amount", Integer.toString(i));
        }
        ActivityController<Wallet> wallet = Robolectric.buildActivity(Wallet.class).setup();
        waitForBalance("66");
        List<String> amounts = rows(Wallet.creditContainer, R.id.amount);
        assertEquals(10, amounts.size());
        assertEquals("+ 11", amounts.get(0));
        assertEquals("+ 2", amounts.get(9));

        admin("wallet/deposit", "phone", A, "amount", "34");
        // Pausing and resuming must reload. After a further 34 the balance is 66 + 34 = 100, and
        // the new deposit leads the list.
        wallet.pause().resume();
        waitForBalance("100");
        assertEquals("+ 34", rows(Wallet.creditContainer, R.id.amount).get(0));
    }

    @Test
    public void topUpShowsMpesaDetailsAndConfirmedDeposit() {
        signIn(A);
        Robolectric.buildActivity(Wallet.class).setup();
        waitForBalance("0");
        Wallet.topupLayout.performClick();
        submit(AmountDialog.class, R.id.amount, "500");

        MpesaDialog mpesa = (MpesaDialog) awaitDialog(MpesaDialog.class);
        assertEquals("400200", mpesa.paybillNumberView.getText().toString());
        // The account number is the rider's phone in 254 form: 0722000001 becomes 254722000001.
        assertEquals("254722000001", mpesa.accountNumberView.getText().toString());
        assertEquals("500", mpesa.amountView.getText().toString());
        waitForToast("Pay KES 500 via M-Pesa to top up your wallet");

        // The deposit is recorded with receipt QX500 before the confirm tap, so the reload shows
        // it. The receipt appears as the row's name.
        admin("wallet/deposit", "phone", A, "amount", "500", "receipt", "QX500");
        mpesa.submitButton.performClick();
        waitForBalance("500");
        assertEquals(List.of("QX500"), rows(Wallet.creditContainer, R.id.name));
        assertEquals(List.of("+ 500"), rows(Wallet.creditContainer, R.id.amount));
    }

    @Test
    public void shareFareMovesMoneyToSecondRider() throws Exception {
        signIn(A);
        String tokenB = createRider(B, "pass1234");
        admin("wallet/deposit", "phone", A, "amount", "500");
        ActivityController<Wallet> wallet = Robolectric.buildActivity(Wallet.class).setup();
        waitForBalance("500");

        Wallet.shareLayout.performClick();
        submit(ShareFareStepOneDialog.class, R.id.amount, "200", R.id.phone, B);
        awaitDialog(ShareFareStepTwoDialog.class); // the code is sent when step one is answered
        submit(ShareFareStepTwoDialog.class, R.id.otp, lastCode(A), R.id.password, "pass1234");
        waitForToast("KES 200 sent to 254722000002");

        JSONArray users = state().getJSONArray("users");
        // Index 0 is expected to be A and index 1 to be B: 500 − 200 = 300 stays with A and 200 is
        // credited to B.
        assertEquals("300", users.getJSONObject(0).getString("balance"));
        assertEquals("200", users.getJSONObject(1).getString("balance"));
        wallet.pause().resume();
        waitForBalance("300");
        assertEquals("- 200", rows(Wallet.creditContainer, R.id.amount).get(0));

        // The second rider, signed in on this device, sees the credit from the first.
        BradWill.session.saveUser("2", "Rider 02", B + "@mail.test", B, "", tokenB, tokenB);
        // After the stored session is rewritten with B's details and tokenB, this Wallet loads as
        // B. The credit row is named by A's number in 254 form.
        Robolectric.buildActivity(Wallet.class).setup();
        waitForBalance("200");
        assertEquals(List.of("254722000001"), rows(Wallet.creditContainer, R.id.name));
        assertEquals(List.of("+ 200"), rows(Wallet.creditContainer, R.id.amount));
    }

    @Test
    public void nhifShowsServerEntriesAndNationalId() {
        signIn(A);
        admin("nhif", "phone", A, "month", "January 2024", "status", "Paid", "amount", "500");
        admin("nhif", "phone", A, "month", "February 2024", "status", "Pending", "amount", "500");
        Robolectric.buildActivity(NHIF.class).setup();
        waitUntil(() -> "500".contentEquals(NHIF.activeAmountText.getText()));
        // NHIF rows come newest month first. The month sits in the type view and the status in the
        // name view.
        assertEquals(List.of("February 2024", "January 2024"), rows(NHIF.statementContainer, R.id.type));
        assertEquals(List.of("Pending", "Paid"), rows(NHIF.statementContainer, R.id.name));
        assertEquals("National ID: ID0722000001", NHIF.nationalIdText.getText().toString());
    }

    @Test
    public void cpfContributionWithRightPinIsRecorded() throws Exception {
        signIn(A);
        admin("wallet/deposit", "phone", A, "amount", "500");
        Register cpf = Robolectric.buildActivity(Register.class).setup().get();
        cpf.contributeButton.performClick();
        // The CPF entry is expected to hold the phone in 254 form and the amount as the string
        // 100.
        submit(AmountPinDialog.class, R.id.amount, "100", R.id.pin, "pass1234");
        waitForToast("CPF contribution of KES 100 received");
        JSONObject entry = state().getJSONArray("cpf").getJSONObject(0);
        assertEquals("254722000001", entry.getString("phone"));
        assertEquals("100", entry.getString("amount"));
    }

    @Test
    public void aboutShowsAppName() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertNotNull(viewWithText(about.getWindow().getDecorView(), "Tiss Safaris"));
    }

    @Test
    public void offlineWalletAndNhifShowRetryLayoutsThatReload() {
        signIn(A);
        admin("nhif", "phone", A, "month", "January 2024", "status", "Paid", "amount", "700");
        setOnline(false);
        Robolectric.buildActivity(Wallet.class).setup();
        // Offline, the balance reads N/A and the retry layout is visible right after setup. These
        // are checked without a wait.
        assertEquals("N/A", Wallet.credits.getText().toString());
        assertEquals(View.VISIBLE, Wallet.noInternetLayout.getVisibility());
        assertEquals(AppConstants.msgNoInternet, ShadowToast.getTextOfLatestToast());
        setOnline(true);
        Wallet.noInternetLayout.performClick();
        waitForBalance("0");
        assertEquals(View.GONE, Wallet.noInternetLayout.getVisibility());

        setOnline(false);
        Robolectric.buildActivity(NHIF.class).setup();
        assertEquals("N/A", NHIF.activeAmountText.getText().toString());
        assertEquals(View.VISIBLE, NHIF.noInternetLayout.getVisibility());
        setOnline(true);
        NHIF.noInternetLayout.performClick();
        waitUntil(() -> "700".contentEquals(NHIF.activeAmountText.getText()));
        assertEquals(View.GONE, NHIF.noInternetLayout.getVisibility());
        setOnline(false);
        // Offline again, a tap on retryText hides contentLayout and shows noInternetLayout
        // synchronously.
        NHIF.retryText.performClick();
        assertEquals(View.GONE, NHIF.contentLayout.getVisibility());
        assertEquals(View.VISIBLE, NHIF.noInternetLayout.getVisibility());
    }

    @Test
    public void emptyAmountAndWrongPinAreRefused() throws Exception {
        signIn(A);
        admin("wallet/deposit", "phone", A, "amount", "500");
        Robolectric.buildActivity(Wallet.class).setup();
        waitForBalance("500");
        Wallet.topupLayout.performClick();
        // An empty amount is refused on the spot: the toast asks for all fields and the dialog
        // stays open, so no M-Pesa step follows.
        Dialog amount = submit(AmountDialog.class, R.id.amount, "");
        assertEquals(AppConstants.msgEnterAllFields, ShadowToast.getTextOfLatestToast());
        assertTrue(amount.isShowing());

        Register cpf = Robolectric.buildActivity(Register.class).setup().get();
        cpf.contributeButton.performClick();
        // The 500 balance would cover 100, yet a wrong PIN gives an Invalid PIN toast and no CPF
        // entry is stored.
        submit(AmountPinDialog.class, R.id.amount, "100", R.id.pin, "wrong-pin");
        waitForToast("Invalid PIN");
        assertEquals(0, state().getJSONArray("cpf").length());
    }
}
