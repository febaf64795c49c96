/*
 * Wraps the Google Play In-app Billing service behind a lazily created singleton that binds to the
 * Play Store billing service on demand and reports results through listener interfaces. Restore,
 * purchase and consume each store their listener (and a product id or token) in fields, then run
 * at once if the service is bound or bind first and run from the bind callback. A second call of
 * the same kind before the first reports replaces the stored listener. A purchase takes two steps:
 * purchaseProduct delivers a PendingIntent to launch, and handleOnActivityResult checks the
 * returned product against the stored id.
 */
package br.com.weldelin.jornal.model.geral;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import br.com.weldelin.jornal.JornalApp;

import com.android.vending.billing.IInAppBillingService;
import com.zalrolin.nix.Nlog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GS_BillingModel implements ServiceConnection {
	/**
	 * Created on the first getInstance call. Every caller shares this one connection and its
	 * listener fields.
	 */
	private static GS_BillingModel singleton;
	/**
	 * Set in onServiceConnected and cleared only in onServiceDisconnected. isServiceBinded looks
	 * at nothing else.
	 */
	private IInAppBillingService mService;
	private OnServiceBindListener bindListener;
	private OnServiceBindListener unbindListener;
	private OnPurchaseIntentListener purchaseIntentListener;
	private OnPurchaseConsumeListener purchaseConsumeListener;
	private OnRestoreListener restoreListener;
	/**
	 * Kept from purchaseProduct until handleOnActivityResult so the returned productId can be
	 * matched against it. It is cleared by a successfully parsed RESULT_OK or by a disconnect.
	 */
	private String productIdToPurchase;

	public static GS_BillingModel getInstance()
	{
		if(singleton == null)
			singleton = new GS_BillingModel();
		return singleton;
	}

	private void bindNewIntent()
	{
		// setPackage makes the intent explicit and limits binding to the Play Store package.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		// Binding is asynchronous: mService stays null until onServiceConnected runs.
		JornalApp.getInstance().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}

	public void bindService(OnServiceBindListener listener)
	{
		// While a bind is still pending, a second call replaces bindListener and starts another
		// bind, so only the latest listener is told when the connection arrives.
		if(!isServiceBinded())
		{
			bindListener = listener;
			bindNewIntent();
		}
		else if(listener != null)
			listener.onServiceBinded(this);
	}

	public boolean isServiceBinded()
	{
		return mService != null;
	}

	public void unbindService(OnServiceBindListener listener)
	{
		if(isServiceBinded())
		{
			unbindListener = listener;
			JornalApp.getInstance().unbindService(this);
		}
		else
			listener.onServiceUnbinded(this);
	}

	public void restore(OnRestoreListener listener)
	{
		// The listener is stored before the bind check because doRestoreItem reads it from this
		// field rather than from a parameter.
		restoreListener = listener;
		if(isServiceBinded())
			doRestoreItem();
		else
		{
			bindService(new OnServiceBindListener()
			{
				@Override
				public void onServiceBinded(GS_BillingModel model)
				{
					doRestoreItem();
				}

				@Override
				public void onServiceUnbinded(GS_BillingModel model)
				{

				}
			});
		}
	}

	private void doRestoreItem()
	{
		try
		{
			// Asks for owned "inapp" items with a null continuation token, so only the first page
			// of results is read.
			Bundle ownedItems = mService.getPurchases(3, JornalApp.getInstance().getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			// Only a RESPONSE_CODE of 0 reaches onRestoredSuccess. Any other code goes to
			// onRestoredError with no detail.
			if (response == 0)
			{
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				restoreListener.onRestoredSuccess(ownedSkus);
			}
			else
				restoreListener.onRestoredError();
		}
		catch (RemoteException e)
		{
			Nlog.ex("== remoteException", e);
			if(restoreListener != null)
				restoreListener.onRestoredError();
		}
		// Cleared after reporting, so a later restore or disconnect cannot reach this listener
		// again.
		restoreListener = null;
	}

	public void purchaseTestPurchasedProduct(String productId, OnPurchaseIntentListener listener)
	{
		// These test methods buy Google Play's reserved static test product ids instead of a real
		// product, which return fixed outcomes.
		purchaseProduct("android.test.purchased",listener);
	}

	public void purchaseTestCancelledProduct(String productId, OnPurchaseIntentListener listener)
	{
		purchaseProduct("android.test.canceled",listener);
	}

	public void purchaseTestRefundedProduct(String productId, OnPurchaseIntentListener listener)
	{
		purchaseProduct("android.test.refunded",listener);
	}

	public void purchaseTestUnavailableProduct(String productId, OnPurchaseIntentListener listener)
	{
		purchaseProduct("android.test.item_unavailable",listener);
	}

	public void consumeTestProduct(String productId, OnPurchaseConsumeListener listener)
	{																	// Se nao fosse teste, colocar o token de consumo de real compra no lugar de um teste consumo como o de baixo:
		consumePurchased("inapp:" + JornalApp.getInstance().getPackageName() + ":android.test.purchased", listener);
	}

	public void consumePurchased(final String purchaseToken, OnPurchaseConsumeListener listener)
	{
		purchaseConsumeListener = listener;
		if(isServiceBinded())
			doConsumePurchased(purchaseToken);
		else
		{
			bindService(new OnServiceBindListener()
			{
				@Override
				public void onServiceBinded(GS_BillingModel model)
				{
					doConsumePurchased(purchaseToken);
				}

				@Override
				public void onServiceUnbinded(GS_BillingModel model)
				{

				}
			});
		}
	}

	private boolean doConsumePurchased(String purchaseToken)
	{
		try
		{
			// consumePurchase returns a response code, and only 0 counts as consumed.
			boolean consumed = mService.consumePurchase(3, JornalApp.getInstance().getPackageName(), purchaseToken) == 0;
			// With no listener the outcome is dropped and the method returns false, even when
			// consumption succeeded.
			if(purchaseConsumeListener != null)
			{
				if(consumed)
				{
					purchaseConsumeListener.onConsumed(this, purchaseToken);
					return true;
				}
				else
					purchaseConsumeListener.onConsumedError(this, purchaseToken, null);
			}
		}
		catch (Exception e)
		{
			Nlog.ex(getClass(), e);
			if(purchaseConsumeListener != null)
				purchaseConsumeListener.onConsumedError(this, purchaseToken, null);
		}
		purchaseConsumeListener = null;
		return false;
	}

	public void purchaseProduct(String productId, OnPurchaseIntentListener listener)
	{
		productIdToPurchase = productId;
		purchaseIntentListener = listener;
		if(isServiceBinded())
			doPurchaseProduct();
		else
		{
			bindService(new OnServiceBindListener()
			{
				@Override
				public void onServiceBinded(GS_BillingModel model)
				{
					doPurchaseProduct();
				}

				@Override
				public void onServiceUnbinded(GS_BillingModel model)
				{

				}
			});
		}
	}

	private void doPurchaseProduct()
	{
		try
		{
			// Requests the buy intent with a null developer payload. A missing bundle is turned
			// into an exception so the catch below reports it through onPurchaseError.
			Bundle buyIntentBundle = mService.getBuyIntent(3, JornalApp.getInstance().getPackageName(), productIdToPurchase, "inapp", null);
			if(buyIntentBundle == null)
				throw new NullPointerException("Bundle is null on purchase");
			// Defaults to -1 when RESPONSE_CODE is absent. That value falls to the default branch,
			// becomes an IllegalStateException and reaches onPurchaseError.
			int response = buyIntentBundle.getInt("RESPONSE_CODE", -1);
			switch (response)
			{
			default:
				throw new IllegalStateException("Purchase error");
			// Only code 0 hands out the BUY_INTENT PendingIntent. The caller launches it and later
			// passes the activity result to handleOnActivityResult, which needs
			// productIdToPurchase still set.
			case 0:
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if(purchaseIntentListener != null)
					purchaseIntentListener.onPurchaseIntent(this, pendingIntent, buyIntentBundle);
				break;
			case 1:
				if(purchaseIntentListener != null)
					purchaseIntentListener.onPurchaseError(this, null, "Canceled");
				break;
			case 7:
				if(purchaseIntentListener != null)
					purchaseIntentListener.onAlreadyPurchased(this, productIdToPurchase);
				break;
			}
		}
		catch (Exception e)
		{
			Nlog.ex("== remoteException", e);
			if(purchaseIntentListener != null)
				purchaseIntentListener.onPurchaseError(this, e, null);
		}
		// The listener is cleared here, but productIdToPurchase stays set for
		// handleOnActivityResult.
		purchaseIntentListener = null;
	}

	/**
	 * Returns true only for RESULT_OK when the productId in the INAPP_PURCHASE_DATA JSON equals
	 * the stored id. For example, with "android.test.purchased" stored and data
	 * {"productId":"android.test.purchased"} it returns true and clears the id. Missing or
	 * malformed data is caught and returns false, and the stored id stays set.
	 */
	public boolean handleOnActivityResult(int resultCode, Intent data)
	{
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		if(resultCode == Activity.RESULT_OK)
		{
			try
			{
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				boolean productIsPurchased = sku.equals(productIdToPurchase);
				productIdToPurchase = null;
				return productIsPurchased;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Nlog.ex("Error handle", e);
				return false;
			}
		}
		return false;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// Wraps the binder in the AIDL proxy, then notifies bindListener once and clears it. This
		// is how pending purchase, restore and consume calls resume.
		mService = IInAppBillingService.Stub.asInterface(service);
		if(bindListener != null)
		{
			bindListener.onServiceBinded(this);
			bindListener = null;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Clears all pending state. Operations waiting on a bind are dropped without a callback,
		// and a later handleOnActivityResult compares against null and returns false.
		mService = null;
		if(unbindListener != null)
		{
			unbindListener.onServiceUnbinded(this);
			unbindListener = null;
		}
		restoreListener = null;
		bindListener = null;
		productIdToPurchase = null;
		purchaseIntentListener = null;
		purchaseConsumeListener = null;
	}

	/**
	 * onServiceBinded fires from bindService or onServiceConnected; onServiceUnbinded fires from
	 * unbindService or onServiceDisconnected.
	 */
	public interface OnServiceBindListener
	{
		public void onServiceBinded(GS_BillingModel billing);
		public void onServiceUnbinded(GS_BillingModel billing);
	}

	public interface OnRestoreListener
	{
		public void onRestoredSuccess(List<String> products);
		public void onRestoredError();
	}

	public interface OnPurchaseIntentListener
	{
		public void onPurchaseError(GS_BillingModel model, Exception e, String msg);
		public void onAlreadyPurchased(GS_BillingModel model, String productId);
		public void onPurchaseIntent(GS_BillingModel model, PendingIntent intent, Bundle buyIntentBundle);
	}

	/**
	 * Despite its name, doConsumePurchased passes the purchase token as the second argument. The
	 * exception argument it passes to onConsumedError is always null.
	 */
	public interface OnPurchaseConsumeListener
	{
		public void onConsumed(GS_BillingModel model, String productId);
		public void onConsumedError(GS_BillingModel model, String productId, Exception ex);
	}
}
