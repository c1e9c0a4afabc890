/*
 * Binds an Adm.ListPage to the Adm.Ok and Adm.Pick callbacks so a page can receive JSON responses
 * and picked values. The id given at construction selects which static handler gets the page and
 * the response: ids 0 to 6 go to Adm, and ids 8 to 15 and every other id go to Rep. A pick ignores
 * the id and reloads the page through its own again method.
 */
package in.valberen.app;

import org.json.JSONObject;

public final /* synthetic */ class Adm$$ExternalSyntheticLambda8 implements Adm.Ok, Adm.Pick {
    public final /* synthetic */ int $r8$classId;
    /**
     * This is the page every handler acts on. It is fixed at construction and shared by ok and
     * pick.
     */
    public final /* synthetic */ Adm.ListPage f$0;

    public /* synthetic */ Adm$$ExternalSyntheticLambda8(Adm.ListPage listPage, int i) {
        this.$r8$classId = i;
        this.f$0 = listPage;
    }

    @Override // in.valberen.app.Adm.Ok
    public void ok(JSONObject jSONObject) {
        switch (this.$r8$classId) {
            case 0:
                Adm.$r8$lambda$2MTGSORx3ivUJOAz1HBmjrKyNgI(this.f$0, jSONObject);
                return;
            case 1:
                Adm.$r8$lambda$fh1xBfQ_5kdeAbzMSYoeGjIlK_w(this.f$0, jSONObject);
                return;
            case 2:
                Adm.$r8$lambda$R6N1j2kvchC35srUlnnTcMnw9Yo(this.f$0, jSONObject);
                return;
            case 3:
                Adm.$r8$lambda$CyXxteaX48Mf1_lcug1GELXes_I(this.f$0, jSONObject);
                return;
            case 4:
                Adm.$r8$lambda$OCNOlG_eptFp_MBY_Z7qctg9yGU(this.f$0, jSONObject);
                return;
            case 5:
                Adm.$r8$lambda$2MNxoZlIveTzwHQcLAV_SGwsMto(this.f$0, jSONObject);
                return;
            case 6:
                Adm.$r8$lambda$_RwKl0yK4MGGPRVFgKinVLeXJ9E(this.f$0, jSONObject);
                return;
            case 8:
                Rep.$r8$lambda$y98BRgw7_Voh6_qHp25lghcaetA(this.f$0, jSONObject);
                return;
            case 9:
                Rep.$r8$lambda$PDSlwDPym7Av6HZdplA1sujgfko(this.f$0, jSONObject);
                return;
            case 10:
                Rep.$r8$lambda$k1NQh8lOfUVlCNAs8qYseKVcFno(this.f$0, jSONObject);
                return;
            case 11:
                Rep.$r8$lambda$dt0qUvwQHl00a9aX3mD_i1eD6r8(this.f$0, jSONObject);
                return;
            case 12:
                Rep.$r8$lambda$Rxu8VUlKh54k9wRiwugSJrhpb6A(this.f$0, jSONObject);
                return;
            case 13:
                Rep.$r8$lambda$tfoxfvFfnHOVvYyJ_liDf8KaHuQ(this.f$0, jSONObject);
                return;
            case 14:
                Rep.$r8$lambda$AvbDtV9ZH1ytNhSGPjSYY9FrT_k(this.f$0, jSONObject);
                return;
            case 15:
                Rep.$r8$lambda$MS_OVZ83ZpqqTeKi4uWqCiQjxQE(this.f$0, jSONObject);
                return;
            // Handles id 7 and every id above 15 or below 0, because no Adm case exists for 7.
            default:
                Rep.$r8$lambda$42eYQIb0zllzK4sLYjKu0HEv7D4(this.f$0, jSONObject);
                return;
        }
    }

    @Override // in.valberen.app.Adm.Pick
    public void pick(String str) {
        // Every instance forwards the picked string to ListPage.again on the captured page.
        this.f$0.again(str);
    }
}
