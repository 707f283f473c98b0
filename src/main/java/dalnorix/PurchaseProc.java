/*
 * Wraps a BillingImpl behind polling calls: step methods start billing work, and the matching wait
 * methods return true once that work has finished, so the caller checks them repeatedly. setupStep
 * and getPurchaseItemStep each replace m_billing with a new BillingImpl. Product queries are sent
 * only after that object reports a link to the billing service. Each product lookup takes one of
 * two paths, product details or SKU details, chosen by BillingImpl.isFeatureSupported. Lookups
 * return an empty string when nothing matches, and endStep resets the state and releases the
 * single-instance guard.
 */
package dalnorix;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import billing.ProductInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PurchaseProc {
	static final String TAG = "PurchaseProc";

	// 設定	
	private	Activity					m_Activity = null;				// アクティビティ

	// 状態
	static final int STEP_INIT = 0;
	int			m_Step = STEP_INIT;					// 現在の状態
	boolean		m_RunFlg = false;					// 起動フラグ
	boolean		m_Pause = false;					// ポーズフラグ
	boolean     m_Pause2 = false;
	boolean		m_SetUpFlg = false;					// セットアップ完了フラグ
	boolean		m_ConsumeOkFlg = false;				// 消費完了フラグ
	boolean		m_InventoryFlg = false;				// 消費フラグ
	boolean     m_FinishFlg = false;                // 問い合わせ開始済み

    Thread m_Thread = null;
	boolean		m_ThreadStop = false;				// スレッドストップ
	String		m_ErrorMsg = "";					// エラーメッセージ
	boolean 	m_Error = false;					// エラーフラグ

	/**
	 * Set by the first setup call and cleared by endStep; while it is set, later setup calls on
	 * any instance return without doing anything.
	 */
	private static PurchaseProc m_Instance = null;			// 自身のインスタンス
	
	BillingImpl	m_billing = null;							// 課金処理

    String m_billingProduct = "";
    int		m_ErrorCode = 0;

	/**
	 * Created by setup and set to null by endStep, so SetSkusList works only between those two
	 * calls.
	 */
	List<String> m_productsList = null;         // 商品一覧
	
	// エラー
	public boolean	ChkError(){
		return m_Error;
	}	
	
	// 初期化
	public boolean	ChkEndSetup(){
	 	return m_SetUpFlg;
	}
	
	// ペイロードチェック
	public boolean	ChkNeedPayLoad(){
	    return false;
	}
    public void SetError( boolean sw){
        m_Error = sw;
    }

	// スレッド起動中か
	public boolean	GetTreadActive(){
		return m_RunFlg;
	}
	
	/**
	 * Resets the flags and the error state but, unlike endStep, keeps m_Instance and the product
	 * list.
	 */
	public void		DestroyThread(){
		m_RunFlg = false;
		m_Step = STEP_INIT;
		m_Pause = false;
        m_Pause2 = false;
		m_SetUpFlg = false;
		m_ConsumeOkFlg = false;
		m_Error = false;
		m_ErrorMsg = "";
        m_ErrorCode = 0;
	}

	public void		SetConsumeOkFlg(final boolean sw ){
		m_ConsumeOkFlg = sw;
	}
	public void		SetInventoryFlg(final boolean sw ){
		m_InventoryFlg = sw;
	}
	
	// エラーコードをClient側へ渡す
	public	int		GetErrorCode(){
		// m_billing must already exist; the code prefers the latest BillingImpl result and
		// otherwise falls back to the last copied code, which is 0 after a reset.
		if( m_billing.m_Result != null ){
			m_ErrorCode = m_billing.m_Result.code;
		}
		return m_ErrorCode;
	}
	// エラーコードの文字列をClient側へわたす
	public	String		GetErrorMsg(){
		if( m_billing.m_Result != null ){
			m_ErrorMsg = m_billing.m_Result.message;
		}
		return m_ErrorMsg;
	}
	// インベントリより、対象商品IDのデータをゲット
	public	String 		GetInventoryJson( final String ItemIDStr ){

		// Returns the matched purchase's a field, or an empty string when there is no billing
		// object or no purchase for ItemIDStr.
		String  RetStr="";
					
		if( m_billing != null ){
			 Purchase pur  =  m_billing.getPurchase( ItemIDStr );
			 if( pur != null ){
			 	RetStr = pur.a;
			 }
		}
		return RetStr;
	}

	// インベントリより、対象商品IDの署名をゲット
	public	String 		GetInventorySignature( final String ItemIDStr ){
		String RetStr="";

		if( m_billing != null ){
			Purchase pur  =  m_billing.getPurchase( ItemIDStr );
			if( pur != null ){
				RetStr = pur.b;
			}
		}
		return RetStr;
	}
	
	// インベントリより、対象商品IDのproductIdをゲット
	public	String 		GetInventoryeItemId( final String ItemIDStr ){
		String RetStr="";
		if( m_billing != null ){
			Purchase pur  =  m_billing.getPurchase( ItemIDStr );
			if( pur != null ){
				if(m_billing.isFeatureSupported() == true){
					// Takes the first entry of the purchase's a() list.
					RetStr = (String) pur.a().get( 0 );
				}else{
					RetStr = (String) pur.a().get( 0 );
				}
			}
		}
		return RetStr;
	}

	// インベントリより、対象商品IDのOrderIdをゲット
	public	String 		GetInventoryOrderId( final String ItemIDStr ){
		String RetStr="";
		if( m_billing != null ){
			Purchase pur  =  m_billing.getPurchase( ItemIDStr );
			if( pur != null ){
				// An absent or empty orderId becomes null, while no purchase at all leaves the
				// empty string, so callers can tell the two cases apart.
				RetStr = pur.c.optString("orderId");
				if( TextUtils.isEmpty(RetStr) ) {
					RetStr = null;
				}
			}
		}
		return RetStr;
	}

	// 購入した商品のOrderIdをゲット
	public	String		GetOrderId(){
		String RetStr = "";
		// m_billingProduct holds the id stored by the last launchPurchaseFlow; before any purchase
		// it is the initial empty string, and the method returns an empty string.
		if( m_billingProduct != null && m_billingProduct != ""){
			Purchase pur  =  m_billing.getPurchase(m_billingProduct);
			if( pur != null ){
				RetStr = pur.c.optString("orderId");
				if( TextUtils.isEmpty(RetStr) ) {
					RetStr = null;
				}
			}
		}
		return RetStr;
	}

    public	String		GetPurchaseJson(){
        String RetStr = "";
        if( m_billingProduct != null && m_billingProduct != ""){
            Purchase pur  =  m_billing.getPurchase(m_billingProduct);
            if( pur != null ){
                RetStr = pur.a;
            }
        }
        return RetStr;
    }


	public	String		GetPurchaseItemId(){
		String RetStr = "";
		if( m_billing != null){
			// Reads only the first purchase in the list; a null or empty list gives an empty
			// string.
			if (m_billing.m_purchases != null && m_billing.m_purchases.size() > 0) {
				if (m_billing.isFeatureSupported() == true) {
					RetStr = (String) ((Purchase) m_billing.m_purchases.get(0)).a().get(0);
				} else {
					RetStr = (String) ((Purchase) m_billing.m_purchases.get(0)).a().get(0);
				}
			}
		}
		return RetStr;
	}


    public	String 		GetSignature(){
		String RetStr = "";

		if( m_billingProduct != null && m_billingProduct != "") {
			Purchase pur = m_billing.getPurchase(m_billingProduct);
			if (pur != null) {
				RetStr = pur.b;
			}
		}
        return RetStr;
    }
	
	// SKULIST数をゲット
	public	int			GetSkuDetailNum(){
		int RetSize = 0;
	    if( m_billing != null ){
			// Counts the list that matches the lookup path in use, so the count agrees with the
			// GetSkuDetail methods.
			if(m_billing.isFeatureSupported() == true) {
				RetSize = m_billing.m_productDetailsList.size();
			}else{
				RetSize = m_billing.m_skudetailsList.size();
			}
	    }
		return RetSize;
	}
	
	// SKULIST＿特定の商品IDのデータの価格を取得
	public	String 		GetSkuDetailPrice( final String  SkuIDStr ){

		String RetStr="";

		if( m_billing != null ){
			if(m_billing.isFeatureSupported() == true){
				ProductInfo pro = m_billing.getProductDetails(SkuIDStr);

				if (pro != null) {

					// Keeps only the digits, so a price text of "$1,200" becomes "1200".
					RetStr = pro.getPriceInfo().price.replaceAll("[^0-9]", "");
				}
			}else {
				SkuDetails sku = m_billing.getSkuDetails(SkuIDStr);

				if (sku != null) {
					RetStr = sku.b.optString("price").replaceAll("[^0-9]", "");
				}
			}
		}
		return RetStr;
	}

	// SKULIST＿特定の商品IDのデータの価格文字列を取得
	public	String 		GetSkuDetailPriceStr( final String  SkuIDStr ){
		
		String RetStr="";
					
		if( m_billing != null ){
			if(m_billing.isFeatureSupported() == true){
				ProductInfo pro = m_billing.getProductDetails(SkuIDStr);

				if( pro != null ){
					RetStr = pro.getPriceInfo().price;
				}
			}else {
				SkuDetails sku = m_billing.getSkuDetails( SkuIDStr );

				if (sku != null) {
					RetStr = sku.b.optString("price");
				}
			}
		}
		return RetStr;
	}

	// SKULIST＿特定の商品IDのデータのタイトルを取得
	public	String 		GetSkuDetailTitle( final String  SkuIDStr ){
		
		String RetStr="";

		if( m_billing != null ){

			if(m_billing.isFeatureSupported() == true) {
				ProductInfo pro = m_billing.getProductDetails(SkuIDStr);
				if (pro != null) {
					// Removes a trailing parenthesized part from the first "(" to the end, so
					// "Coins (Game)" becomes "Coins " with its trailing space kept.
					RetStr = pro.title.replaceAll("\\(.*\\)$", "");
				}
			}else {
				SkuDetails sku = m_billing.getSkuDetails(SkuIDStr);

				if (sku != null) {
					RetStr = sku.b.optString("title").replaceAll("\\(.*\\)$", "");
				}
			}

		}
		return RetStr;
	}

	// SKULIST＿特定の商品IDのデータのID文字列を取得
	public	String 		GetSkuDetailProductID( final String  SkuIDStr){

		String RetStr="";
					
		if( m_billing != null ){

			if(m_billing.isFeatureSupported() == true){

				ProductInfo pro = m_billing.getProductDetails( SkuIDStr );
				if( pro != null ){
					RetStr = pro.productId;
				}

			}else {
				SkuDetails sku = m_billing.getSkuDetails( SkuIDStr );

				if (sku != null) {
					RetStr = sku.b.optString("productId");
				}
			}
		}
		return RetStr;
	}
	
	// Step順番
	public void		setup( final Activity activity ){
		// すでに存在しているか判定
		if( m_Instance != null )return;
		// 初期化
		m_Instance = this;
		// Reached only when no instance is registered; every flag is reset, and the activity is
		// kept for launching purchases.
		m_Step = STEP_INIT;
		m_RunFlg = false;
		m_Pause = false;
        m_Pause2 = false;
		m_SetUpFlg = false;
		m_Activity = activity;
		m_InventoryFlg = false;
		m_ConsumeOkFlg = false;
        m_Thread = null;
		m_ThreadStop = false;
		m_ErrorMsg = "";
        m_ErrorCode = 0;
		m_productsList = new ArrayList<String>();
	}

	/**
	 * Clears the list first, so ids from an earlier call do not remain.
	 */
	public void		SetSkusList( final String[] ids ){

		m_productsList.clear();

		for( final String id : ids){
			m_productsList.add( id );
		}
	}
	
	// Step順番
	public void		getPurchaseItemStep( ){
		// Clearing m_FinishFlg makes the next waitGetPurchaseItem send a fresh query to the new
		// BillingImpl.
		m_FinishFlg = false;
		m_billing = new BillingImpl();
	}

	// 商品情報の取得待ち
	public boolean	waitGetPurchaseItem(  ) {
		boolean RetFlg = false;
		boolean SkuListFlg = false;

		// Each call does one step: until the query is sent, it waits for the service link and then
		// sends the query; later calls report whether the query has finished. For example, call 1
		// with no link returns false, call 2 after linking sends the query and returns false, and
		// call 3 returns true once the results are in.
		if( m_billing.isFeatureSupported() == true ) {
			if (m_FinishFlg == true) {
				// 終了判定
				SkuListFlg = m_billing.isFinishedQueryProductDetailsByIdList();
				if (SkuListFlg == true) {
					RetFlg = true;
				}
			}else{
				if( m_billing.m_bIsLinkBillingService == true ){
					m_billing.queryProductDetailsByIdList(m_productsList);
					m_FinishFlg = true;
				}
			}
		}else{
			if (m_FinishFlg == true) {
				// 終了判定
				SkuListFlg = m_billing.isFinishedQuerySkuDetailsBySkuList();
				if (SkuListFlg == true) {
					RetFlg = true;
				}
			}else{
				if( m_billing.m_bIsLinkBillingService == true ){
					m_billing.querySkuDetailsBySkuList(m_productsList);
					m_FinishFlg = true;
				}
			}
		}

		return RetFlg;
	}

	// Step順番
	public void		setupStep( ){
		m_billing = new BillingImpl();
	}	

	// 待ち
	public boolean waitSetup(  ) {
		boolean RetFlg = false;

		// Once linked, each call returns true and refreshes the purchase list again.
		if( m_billing.m_bIsLinkBillingService == true ){
			RetFlg = true;
			m_billing.updatePurchaseList();
		}
		return RetFlg;
	}
	
		
	// 購入
	public void launchPurchaseFlow( final String SkuIdStr ) {
		// Recorded so that GetOrderId, GetPurchaseJson and GetSignature look up this product
		// afterwards.
		m_billingProduct = SkuIdStr;
		m_billing.startPurchase( SkuIdStr, m_Activity );
	}


	public  boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Objects.toString(data);
		// Always reports the activity result as not handled here.
		return false;
	}
	
	
	// 待ち
    public boolean waitlaunchPurchaseFlow() {
		boolean RetFlg = false;
		// Any result on m_billing counts as finished, success or error alike; GetErrorCode and
		// GetErrorMsg then read that result.
		if( m_billing.m_Result != null ){
			RetFlg = true;
		}
		return RetFlg;
    }

	// インベントリカウント判定
	public int		emptyInventoryPurchaceNum(  ) {
		int RetNum = 0;
        if( m_billing != null ){
			if(m_billing.m_purchases != null ){
				RetNum = m_billing.m_purchases.size();
			}
		}

		return RetNum;
	}

	public boolean	emptyInventoryPurchace(  ) {
		boolean RetFlg = false;
		// True whenever the purchase list exists, even when it holds no entries; use
		// emptyInventoryPurchaceNum for the count.
		if( m_billing.m_purchases != null ){
			RetFlg = true;
		}
		return RetFlg;
	}
	public boolean	emptyInventoryPurchaceItemID( final String ItemID ) {
		boolean RetFlg = false;
		Purchase purItem = null;
		if( m_billing != null ){
			purItem  =  m_billing.getPurchase( ItemID );
			if( purItem != null ){
				RetFlg = true;
			}
		}
		return RetFlg;
	}


	// インベントリから、指定のアイテムIDをゲット
	public String getEmptyInventoryPurchaceProductID( int listno) {
        String RetStr = "";

		if( m_billing != null ){

			// listno must be below the list size; otherwise the empty string is returned.
			if(m_billing.m_purchases != null && m_billing.m_purchases.size() > listno ){
			Purchase pur  =  (Purchase) m_billing.m_purchases.get(listno);
				if( pur != null ){
					RetStr = (String) pur.a().get( 0 );
				}
			}
		}
		return RetStr;
	}

    public boolean emptyPurchase(){
        if( m_billing.m_Result != null ) {
			// True only when a result exists and m_billing holds either product details or SKU
			// details.
			if( m_billing.m_productDetails!=null || m_billing.m_skudetails!=null) {
				return true;
			}
		}
		return false;
    }

	// ********************************************************************************************
	// 購入状態での消費
	// ********************************************************************************************
	public void inventoryconsumeAsync( final String SkuIdStr ) {
		consumeAsync(SkuIdStr);
    }

	public void consumeAsync( final String SkuIdStr ) {
		// Does nothing when no BillingImpl exists yet; in that case waitconsumeAsync keeps
		// returning false.
		if( m_billing != null ){
			m_billing.consumePurchase(SkuIdStr);
		}
    }


	// 消費完了待ち
	public boolean waitconsumeAsync() {
		boolean RetFlg = false;
		if( m_billing != null){
			RetFlg = m_billing.isFinishedConsumePurchase();
		}
		return RetFlg;
    }


	// 消費完了待ち
	public boolean	waitinventoryconsumeAsync() {
		boolean RetFlg = waitconsumeAsync();
		return RetFlg;
	}
	public void	endStep( ){

		m_RunFlg = false;			
		m_Step = STEP_INIT;
		m_Pause = false;
        m_Pause2 = false;
		m_SetUpFlg = false;
		m_ConsumeOkFlg = false;
		m_Error = false;
		m_ErrorMsg = "";
        m_ErrorCode = 0;
		
		// Clearing m_Instance lets setup run again; m_productsList stays null until then.
		m_Instance = null;
		m_productsList = null;
	}
}
