// Stand-in for the user-acquisition library's invite data (com.daldavel.module.useracquisition.UAData).
package com.daldavel.module.useracquisition;

public class UAData {

    private final String inviteCommonLink;
    private final String inviteHivemsgLink;
    private final byte[] qrcode;
    private final Campaign[] eachCampaignList;
    private final Campaign[] stageCampaignList;

    UAData(String inviteCommonLink, String inviteHivemsgLink, byte[] qrcode, Campaign[] eachCampaignList, Campaign[] stageCampaignList) {
        this.inviteCommonLink = inviteCommonLink;
        this.inviteHivemsgLink = inviteHivemsgLink;
        this.qrcode = qrcode;
        this.eachCampaignList = eachCampaignList;
        this.stageCampaignList = stageCampaignList;
    }

    public String getInviteCommonLink() {
        return inviteCommonLink;
    }

    public String getInviteHivemsgLink() {
        return inviteHivemsgLink;
    }

    public byte[] getQrcode() {
        return qrcode;
    }

    public Campaign[] getEachCampaignList() {
        return eachCampaignList;
    }

    public Campaign[] getStageCampaignList() {
        return stageCampaignList;
    }
}
