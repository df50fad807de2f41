package com.zalmelix.ednforparents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The child's fee vouchers from billing-<id>.json (written by HomeChilds' sync), refreshed from
 * billing.php; unpaid ones stand out.
 */
public class StudentBilling extends StudentSection
{
    public StudentBilling() { sEndpoint = "billing.php"; sKey = "Vouchers"; }

    @Override
    public String file() { return "billing-" + objChild.iStudent + ".json"; }

    @Override
    public String[] row(JSONObject jRecord) throws JSONException
    {
        return new String[] { jRecord.getString("Month"), "Amount: " + jRecord.getString("Amount"), "Due Date: " + jRecord.getString("DueDate") + (marked(jRecord) ? "   UNPAID" : "   Paid") };
    }

    @Override
    public boolean marked(JSONObject jRecord) throws JSONException
    {
        return jRecord.getString("Paid").equalsIgnoreCase("No");
    }
}
