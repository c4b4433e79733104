/*
 * Binds one list row for a finished round: it parses the chat's message as a result command,
 * decides which of the two players given to setIdName won, and shows that player's face icon and a
 * win sentence. setIdName has to be called before bindData, because bindData only compares against
 * the stored ids.
 */
package com.garmeren.android.poker.view;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.model.Chat;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

public class GameRecordTile extends RecyclerView.ViewHolder {
    private ImageView iconView;
    private TextView messageView;

    /**
     * Only id1 is matched against the winner; any winner that does not match it is shown as player
     * two.
     */
    private Long id1;
    private Long id2;
    private String name1;
    private String name2;

    /**
     * Public so code holding the row can read the chat it was last bound to.
     */
    public Chat chat;

    public GameRecordTile(View itemView) {
        super(itemView);

        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
    }

    public void setIdName(Long id1, String name1, Long id2, String name2) {
        this.id1 = id1;
        this.id2 = id2;
        this.name1 = name1;
        this.name2 = name2;
    }

    public void bindData(Chat chat) {
        this.chat = chat;

        // The cast assumes the message parses to a ResultCommand; any other command type throws
        // ClassCastException.
        ResultCommand resultCommand = (ResultCommand) BaseCommand.parseCommand(chat.Message);
        Long id = null;
        String name = null;
        // For example, id1 = 42 gives the prefix "A42t", so a winnerId starting with it picks
        // player one; anything else picks player two, and a null id1 gives the prefix "Anullt".
        if(resultCommand.winnerId.startsWith("A"+id1+"t")){
            id = id1;
            name = name1;
        }else{
            id = id2;
            name = name2;
        }

        // A null id skips the icon and an empty name skips the text, so a recycled row keeps the
        // icon or text from its previous bind.
        if (id != null) {
            FaceLoader.load(itemView.getContext(), id, "P", Util.getBackgroundColor(id), iconView.getLayoutParams().width, iconView);
        }
        if (!TextUtils.isEmpty(name)) {
            messageView.setText(name + " winned this round of games.");
        }
    }
}
