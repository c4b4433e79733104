/*
 * Drives the poker table between the local player and one opponent. It loads the profiles of the
 * host and the local account, builds a GameProxy once the profiles it needs are known, and turns
 * each command the proxy reports into tile rendering and button state. The button handlers build
 * Check, Call, Fold, Raise and Connect commands for the local IRC id, send them through the proxy,
 * and render them at once through configView. Bus events for IM joins load a late opponent's
 * profile, and quits become DisconnectCommands. onDestroy disposes of the proxy, leaves the
 * channel and unregisters.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMJoinPartEvent;
import com.garmeren.android.events.IMQuitEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.GameProxy;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.CallCommand;
import com.garmeren.android.poker.core.command.CheckCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.DisconnectCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.FoldCommand;
import com.garmeren.android.poker.core.command.OperableCommand;
import com.garmeren.android.poker.core.command.OutCommand;
import com.garmeren.android.poker.core.command.RaiseCommand;
import com.garmeren.android.poker.core.event.FinishAndResultEvent;
import com.garmeren.android.poker.core.event.GameServerDestroyEvent;
import com.garmeren.android.poker.core.event.JoinGameEvent;
import com.garmeren.android.poker.view.PlayerCardTile;
import com.garmeren.android.poker.view.TableCardTile;
import com.garmeren.android.service.IMService;
import com.squareup.otto.Subscribe;

public class GameControlFragment extends Fragment {

	/**
	 * Null until the local account's profile arrives; the ready button does nothing until then.
	 */
	private Event selfProfile;

	/**
	 * For a guest this is the host's profile; for a host it is the first other account that joins.
	 * While it is null, whenSomeoneJoin can load one.
	 */
	private Event opponentProfile;

	private Like room;

	private PlayerCardTile selfTile;

	private PlayerCardTile opponentTile;

	private TableCardTile tableTile;

	private TextView raiseBtn;
	private View callBtn;
	private View checkBtn;
	private View foldBtn;
	private TextView readyBtn;

	private View betLayout;

	private SeekBar betSeekBar;

	private TextView betBtn;

	/**
	 * Set in onViewCreated and compared with hostIrcId to decide whether the local player hosts.
	 */
	private String selfIrcId;

	private String hostIrcId;

	private String ircRoomId;

	/**
	 * Null until startupGame creates it. The seek bar, the button handlers and configView all use
	 * it without a check, so they assume startup has happened.
	 */
	private GameProxy mGameProxy;

	private View actionLayout;

	public static GameControlFragment newInstance(Like room) {
		GameControlFragment fragment = new GameControlFragment();
		fragment.room = room;
		return fragment;
	}

	public GameControlFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Matched by the unregister in onDestroy.
		EventBus.getBus().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_game_control, container, false);

		actionLayout = view.findViewById(R.id.action_layout);
		LinearLayout tileLayout = (LinearLayout) view.findViewById(R.id.table_layout);
		// The tiles are added to tileLayout in this order: opponent, table, then self.
		opponentTile = new PlayerCardTile(getContext(), tileLayout).createTile();
		opponentTile.setshowCardFlag(false);
		tableTile = new TableCardTile(getContext(), tileLayout).createTile();
		selfTile = new PlayerCardTile(getContext(), tileLayout).createTile();
		selfTile.setshowCardFlag(true);

		betLayout = view.findViewById(R.id.bet_layout);
		betSeekBar = (SeekBar) view.findViewById(R.id.bet_seek_view);
		betBtn = (TextView) view.findViewById(R.id.bet_btn);
		readyBtn = (TextView) view.findViewById(R.id.ready_btn);

		raiseBtn = (TextView) view.findViewById(R.id.raise_btn);
		callBtn = view.findViewById(R.id.call_btn);
		checkBtn = view.findViewById(R.id.check_btn);
		foldBtn = view.findViewById(R.id.fold_btn);
		betSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The seek bar's tag holds the minimum set by the raise button, and progress is
				// scaled as a percentage of the money above it. Example: min 30 and money 230 give
				// 200; progress 50 gives 100 + 30 = 130. If the money is not above the minimum,
				// the bet stays at min.
				int min = (Integer) seekBar.getTag();
				int aviable = mGameProxy.getTable().getTruePlayer(selfIrcId).money - min;
				if(aviable>0) {
					int current = aviable * progress / 100 ;
					current += min;
					betBtn.setText(""+current);
					// The bet button sends the amount held in this tag.
					betBtn.setTag(new Integer(current));
				} else {
					betBtn.setText(""+min);
					betBtn.setTag(new Integer(min));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		raiseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(betLayout.getVisibility() != View.VISIBLE) {
					betLayout.setVisibility(View.VISIBLE);
					// The minimum raise is the amount needed to call plus 10. Example: max bet 50
					// and own bet 20 give 30 to call, so the minimum is 40.
					Integer min = mGameProxy.getMaxBet() - mGameProxy.getTable().getTruePlayer(selfIrcId).bet + 10;
					betSeekBar.setTag(min);
					// The tag is set before setProgress because a change of progress calls
					// onProgressChanged, which reads it. betBtn is then set directly, because no
					// callback fires if progress was already 0.
					betSeekBar.setProgress(0);
					betBtn.setTag(min);
					betBtn.setText(""+min);
				} else {
					// A second tap hides the bet panel without sending anything.
					betLayout.setVisibility(View.GONE);
				}
			}
		});
		checkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each action hides the action row before sending, so no second action can be
				// picked until a later operable command shows it again.
				actionLayout.setVisibility(View.INVISIBLE);
				betLayout.setVisibility(View.GONE);
				CheckCommand command = new CheckCommand(selfIrcId);
				mGameProxy.sendCommand(command);
				configView(command);
			}
		});

		callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionLayout.setVisibility(View.INVISIBLE);
				betLayout.setVisibility(View.GONE);

				// The call amount is the max bet minus the player's own bet, e.g. 50 − 20 = 30.
				int money = mGameProxy.getMaxBet() - mGameProxy.getTable().getTruePlayer(selfIrcId).bet;
					CallCommand callCommand = new CallCommand(selfIrcId, money);
					mGameProxy.sendCommand(callCommand);
					configView(callCommand);
			}
		});

		foldBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionLayout.setVisibility(View.INVISIBLE);
				betLayout.setVisibility(View.GONE);
				FoldCommand command = new FoldCommand(selfIrcId);
				mGameProxy.sendCommand(command);
				configView(command);
			}
		});

		readyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selfProfile != null) {
					executeReady(true);
				}
			}
		});

		betBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionLayout.setVisibility(View.INVISIBLE);
				// The amount comes from the tag set by the raise button or the seek bar.
				RaiseCommand raiseCommand = new RaiseCommand(selfIrcId, (Integer) betBtn.getTag());
				mGameProxy.sendCommand(raiseCommand);
				betLayout.setVisibility(View.GONE);
				configView(raiseCommand);
			}
		});

		return view;
	}

	/**
	 * Puts the ready button into a disabled waiting state. Only a click sends the ConnectCommand,
	 * so selfProfile must be set then; the host's automatic call just disables the button.
	 */
	private void executeReady(boolean fromClick) {
		readyBtn.setText("Waiting");
		readyBtn.setBackgroundColor(0);
		readyBtn.setEnabled(false);

		if (fromClick) {
			ConnectCommand command = new ConnectCommand(selfIrcId, selfProfile.CashPoints);
			mGameProxy.sendCommand(command);
		}
	}

	public void executeOutGame() {
		OutCommand command = new OutCommand(selfIrcId);
		mGameProxy.sendCommand(command);
	}

	public boolean isPlaying() {
		// False while no proxy exists.
		return mGameProxy != null && mGameProxy.getTable().isBusy;
	}

	public Event getOpponentProfile() {
		return opponentProfile;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		selfIrcId = IMService.getIMID();
		hostIrcId = room.getExtraInfo("pokerIrcHostId");
		ircRoomId = "#pir" + room.ID;
		// A host loads only its own profile and waits for an opponent through whenSomeoneJoin; a
		// guest loads the room owner's profile and its own.
		if (selfIrcId.equals(hostIrcId)) {
			loadProfile(AppConfiguration.get().ACCOUNT_ID);
		} else {
			loadProfile(room.AccountID);
			loadProfile(AppConfiguration.get().ACCOUNT_ID);
		}
	}

	private void loadProfile(Long accountId) {
		UserProxy.getInstance().getProfile(accountId, new EventCallback() {
			@Override
			public void callback(final Event profile) {
				// The result is dropped if the fragment has no activity; otherwise the views are
				// updated on the UI thread.
				if (ret == 1 && profile != null && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Posted for every profile loaded, the local one or the opponent's.
							EventBus.getBus().post(new JoinGameEvent(profile));
							if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
								selfProfile = profile;
								selfTile.setPlayerInfo(profile.getAccountName(), profile.CashPoints);
								if (selfIrcId.equals(hostIrcId)) {
									// The host marks itself ready without sending a
									// ConnectCommand.
									executeReady(false);
								}
								// startupGame runs after each profile arrives and builds the proxy
								// at most once.
								startupGame();
							} else if (profile != null) {
								opponentProfile = profile;
								opponentTile.setPlayerInfo(profile.getAccountName(), profile.CashPoints);
								startupGame();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Once mGameProxy is set, later calls do nothing. A host builds the proxy from its own profile
	 * alone, with a null opponent id and 0 money, so selfProfile must already be set. A guest
	 * waits for both profiles, then seats the host with opponentProfile's cash and itself with its
	 * own. The channel is joined only after the proxy exists.
	 */
	private synchronized void startupGame() {
		boolean immediately = false;
		String hid = null;
		int hm = 0;
		String oid = null;
		int om = 0;
		if (mGameProxy == null) {
			if (selfIrcId.equals(hostIrcId)) {
				immediately = true;
				hid = hostIrcId;
				hm = selfProfile.CashPoints;
			} else if (selfProfile != null && opponentProfile != null) {
				immediately = true;
				hid = hostIrcId;
				hm = opponentProfile.CashPoints;
				oid = selfIrcId;
				om = selfProfile.CashPoints;
			}

			if (immediately) {
				mGameProxy = new GameProxy(getContext(), room.CashPoints, hid, hm, oid, om);
				mGameProxy.setCallback(new GameProxy.GameProxyCallback() {
					@Override
					public void commandCallback(BaseCommand cmd) {
						configView(cmd);
					}
				});
				IMService.joinChannel(getContext(), ircRoomId);
			}
		}
	}

	private void configView(BaseCommand cmd) {
		// Both player tiles and the table are redrawn for every command before the buttons are
		// set.
		selfTile.renderCommand(mGameProxy.getTable().getTruePlayer(selfIrcId), cmd);
		opponentTile.renderCommand(mGameProxy.getTable().getFalsePlayer(selfIrcId), cmd);
		tableTile.renderCommand(mGameProxy.getTable(), cmd);

		if (cmd instanceof OperableCommand) {
			OperableCommand operableCommand = (OperableCommand) cmd;
			if (operableCommand.enable) {
				actionLayout.setVisibility(View.VISIBLE);
				readyBtn.setVisibility(View.GONE);
				foldBtn.setVisibility(View.VISIBLE);

				raiseBtn.setVisibility(View.VISIBLE);
				// Check is offered when the player's own bet already matches the max bet, e.g. 50
				// and 50; otherwise call is offered.
				if(mGameProxy.getMaxBet() == mGameProxy.getTable().getTruePlayer(selfIrcId).bet) {
					checkBtn.setVisibility(View.VISIBLE);
					callBtn.setVisibility(View.GONE);
				} else {
					checkBtn.setVisibility(View.GONE);
					callBtn.setVisibility(View.VISIBLE);
				}

				// The label is "Bet" while no one has bet (max bet 0), otherwise "Raise".
				raiseBtn.setText(mGameProxy.getMaxBet() == 0 ? "Bet" : "Raise");

			} else {
				// A disabled operable command hides the actions and shows the ready button again.
				actionLayout.setVisibility(View.INVISIBLE);
				readyBtn.setVisibility(View.VISIBLE);
			}
		} else if (cmd instanceof FinishCommand) {
			// A finish only posts these two events; the buttons stay as they are.
			EventBus.getBus().post(new GameServerDestroyEvent());
			EventBus.getBus().post(new FinishAndResultEvent());
		}
	}

	@Subscribe
	public void whenSomeoneJoin(IMJoinPartEvent ev) {
		// Only a join (action 1) by another account while no opponent is known loads a profile, so
		// the first other account to join becomes the opponent.
		if (ev.action == 1 && opponentProfile == null && ev.accountId.longValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) {
			loadProfile(ev.accountId);
		}
	}

	@Subscribe
	public void whenSomeQuit(IMQuitEvent ev) {
		DisconnectCommand command = new DisconnectCommand(ev.ircId);
		mGameProxy.sendCommand(command);
	}

	@Override
	public void onDestroy() {

		if (mGameProxy != null) {
			// The proxy is disposed of and cleared before the channel is left.
			mGameProxy.dispose();
			mGameProxy = null;
		}
		IMService.partChannel(getContext());

		EventBus.getBus().unregister(this);
		super.onDestroy();
	}
}
