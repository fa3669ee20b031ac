package com.dalritra.blade_global_gl;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;

import org.json.JSONObject;

/**
 * Runs one payment per launch. It reads the product from intent extras, starts the payment, and
 * finishes with a result intent for the caller.
 */
public class NHNIapActivity extends NIAPActivity
{
    private final String APP_CODE = "YOUR_APP_CODE";
    
    private final String IAP_KEY = "YOUR_IAP_KEY";
    
    private final String base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";
    
    // 결과 정보 전달용 상수
    // 결제 완료라면 onPaymentCompleted() 가 호출되지만 되돌아와야 하는 경우
    // onError() 가 호출되므로 그때 돌아오면서 결과를 전달하기 위해서
    // 상수를 이용한다.
    private final int RESULT_COMPLETE = 0; // 결제 완료
    private final int RESULT_CANCELED = 1; // 결제 취소
    private final int RESULT_ERROR = 2; // 에러
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before requestPayment in Req_Item.
		initialize(APP_CODE, IAP_KEY);
		
		Intent intent = getIntent();
		String productCode = intent.getStringExtra("CODE");
		// A missing COST becomes 0; a missing CODE or NICK_NAME is passed on as null.
		int cost = intent.getIntExtra("COST", 0);
		String nickName = intent.getStringExtra("NICK_NAME");
		
		Req_Item(productCode, cost, nickName);
	}
	
    @Override
    public void onPaymentCompleted(NIAPResult result) {
        // 결제 완료 시점에 호출된다.

    	String strResult = "";
    	String strExtraValue = "";
    	
        UE3JavaApp.LogOut("NVAER COMPLETE");
        
        // A null result is still reported as complete, with an empty receipt and extra value.
        if(result != null)
        {
        	strResult = result.getResult(); // 영수증 정보
        	strExtraValue = result.getExtraValue();
        }
        
        MoveMainActivity(RESULT_COMPLETE, strResult, strExtraValue);
    }

    @Override
    public void onReceivedProductInfos(NIAPResult result) {
        // 상품 정보 조회 후 응답을 받았을 때 이벤트가 호출된다.
        
    	UE3JavaApp.LogOut("NVAER : PRODUCT INFO");
    }

    @Override
    public void onReceivedPaymentSeq(NIAPResult result) {
        // 결제 식별번호 조회 후 응답을 받았을 때 이벤트가 호출된다.

    	UE3JavaApp.LogOut("NAVER : RECEIVED PAYMENT SEQ");
    }

    @Override
    public void onReceivedReceipt(NIAPResult result) {
        // 결제 영수증 조회 후 응답을 받았을 때 이벤트가 호출된다.

    	UE3JavaApp.LogOut("NVAER RECEIVED RECEIPT");
    }

    @Override
    public void onPaymentCanceled(NIAPResult result) {
        // 결제 단계의 UI가 닫히며 사용자가 결제를 취소했을 때 호출된다.
        UE3JavaApp.LogOut("NVAER : CANCEL");
        printResult("결제 취소", result);
        
        MoveMainActivity(RESULT_CANCELED, "", "");
    }

    @Override
    public void onError(NIAPResult result) {
        // 각 단계의 응답으로 성공 이외의 응답 코드가 있을 때 호출되며, 예외 발생에 대한 처리를 담당한다.
        UE3JavaApp.LogOut("NAVER ERROR : " + result);
        
        printErrorResult(result);
        
        MoveMainActivity(RESULT_ERROR, "", "");
    }
    
    private void Req_Item(String productCode, int cost, String nickName)
    {
        // 결제 로직 호출
        requestPayment(productCode, cost, nickName);
        
        UE3JavaApp.LogOut("NAVER REQ : " + productCode +", COST : " + cost + ", NICKNAME : " + nickName);
    }
    
    /**
     * Every outcome returns here. The activity result is always RESULT_OK, so the caller must read
     * RESULT_CODE (0, 1 or 2) for the outcome. RESULT carries the receipt and EXTRA_VALUE the
     * extra value. finish() closes the activity after one payment.
     */
    private void MoveMainActivity(int result_value, String result, String extra_value)
    {
    	Intent intent = new Intent(this, UE3JavaApp.class);
		intent.putExtra("RESULT_CODE", result_value);
		intent.putExtra("RESULT", result);
		intent.putExtra("EXTRA_VALUE", extra_value);
		setResult(RESULT_OK, intent);
        finish();
    }
    
    /*****************************************************
     * result에 대한 화면 표시 처리
     *****************************************************/
    private void printResult(String title, NIAPResult result) {

        if (result != null) {
            String requestTypeText = "";
            String resultText = "";
            String message = "";
            
            requestTypeText = "[ " + title + " ]";

            // Assumes getRequestType() is non-null whenever result is.
            requestTypeText += "\n요청타입 : " + result.getRequestType().getDesc();
            resultText = "결과 : " + result.getResult();
            message = requestTypeText + "\n" + resultText;


            Log.i("NIAP_SAMPLE", message);

            Toast.makeText(NHNIapActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void printErrorResult(NIAPResult result) {

        String requestTypeText = "";
        String errorCode = "";
        String errorDesc = "";
        String result_message = "";
        
        if(result != null)
        {
        	requestTypeText = result.getRequestType().getDesc();
        	errorDesc = "알 수 없는 오류가 발생하였습니다.";

            // If "code" exists but "message" does not, errorCode is overwritten with ERS999 and
            // the generic description stays.
            try {
                JSONObject json = new JSONObject(result.getResult());
                errorCode = json.getString("code");
                errorDesc = json.getString("message");
            } catch (Exception e) {
                errorCode = "ERS999";
            }
            
        	Toast.makeText(NHNIapActivity.this, errorDesc, Toast.LENGTH_SHORT).show();
        }

        // With a null result no toast is shown, but this line is still logged with empty fields.
        result_message = "요청 타입 : " + requestTypeText + ",\n오류 코드 : " + errorCode + ",\n오류 설명 " + errorDesc;
        
        Log.i("NIAP_SAMPLE", result_message);
    }
}
