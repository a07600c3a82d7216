// Stand-in for the app's own server (appapiv2, push and photo hosts): its in-memory state, seeded
// from seed.json, and the answer to every path, worked out from the request and that state.
// StandInServer carries the requests here (HTTP and chat socket) and carries out what this class
// queues in `out` (room emits and pushes) once the state lock is released.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class StandInState {

	//==============================================================================================
	// Records (seed.json fills them through Gson; runtime ones are made here)
	//==============================================================================================

	static final class Profile { String name, status, gender, birthday, image; }
	static final class Member {
		int member_id, play_shop, play_min_ago;
		String login_id, password, account_id, gender, birthday, avatar_name;
		boolean solar = true, allow_push = true, allow_preview = true;
		Profile profile; // null: no talk profile yet
		transient boolean paid;
		transient long played_at;
	}
	static final class Card {
		String rfid, slot, card_number, name, profile, image;
		@SerializedName("class") String cls;
		int owner, rank, title, home_shop_id, home_club_id, league, style_remain_day;
		boolean is_profile_open;
		float rating, rating_difference, ppd, ppd_difference, mpr, mpr_difference;
		Map<String, Integer> awards;
	}
	static final class Friendship { int id, a, b, channel_id, min_ago; boolean checked_a = true, checked_b = true; transient long created; }
	static final class Recommendation { int member, target; }
	static final class Group { int group_id, channel_id, owner, min_ago; String name, introduction, image; List<Integer> members; boolean deleted; }
	static final class Invitation { int id, group_id, member, by; }
	static final class Block { int member, target; String type; }
	static final class Message {
		long message_id;
		int channel_id, sender, min_ago, width, height;
		String type, text, address, image;
		double latitude, longitude;
		boolean unread;
		transient long created;
	}
	static final class Club { int id; String name, news, club_event; }
	static final class Shop { int shop_id; String name, address, phone, area_code, news; double latitude, longitude; boolean vs, vss, is_new; }
	static final class Area { String area_code, name, parent; }
	static final class SubwayArea { String code, name; }
	static final class Line { String code, name, area; }
	static final class Station { String code, name, line; double latitude, longitude; }
	static final class News { int news_id; String title, subtitle, link; }
	static final class Banner { String link, image; }
	static final class MenuItem { String id, link; boolean enable, paid; }
	static final class Version { String latest, minimum, link; int serial; }
	static final class Seed {
		Version version;
		List<Member> members;
		List<Card> cards;
		List<Friendship> friends;
		List<Recommendation> recommendations;
		List<Group> groups;
		List<Invitation> invitations;
		List<Block> blocks;
		List<Message> messages;
		List<Club> clubs;
		List<Shop> shops;
		List<Area> areas;
		List<SubwayArea> subway_areas;
		List<Line> lines;
		List<Station> stations;
		List<News> news;
		List<Banner> banners;
		List<MenuItem> menu;
		String talk_tos;
	}
	static final class Channel { int channel_id, parent_id; String type; List<Integer> members = new ArrayList<Integer>(); long created; boolean deleted; }
	static final class Sess { String key, web_key, token; int member; }
	static final class FriendRequest { int id, from, to; }
	static final class Upload { String name, type; byte[] data; }
	/** An answer: status, body and its content type. */
	static final class Reply {
		final int code; final byte[] body; final String type;
		Reply(int code, byte[] body, String type) { this.code = code; this.body = body; this.type = type; }
		String text() { return new String(body, StandardCharsets.UTF_8); }
	}
	/** A thrown error answer (401/404/406 with {"message":S}). */
	static final class Fail extends RuntimeException {
		final int code;
		Fail(int code, String message) { super(message); this.code = code; }
	}

	//==============================================================================================
	// State
	//==============================================================================================

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();
	final String base; // http://127.0.0.1:PORT
	Seed s;
	final Map<String, Sess> sessions = new HashMap<String, Sess>();
	final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	final List<FriendRequest> requests = new ArrayList<FriendRequest>();
	final Map<String, Long> lastRead = new HashMap<String, Long>(); // "member:channel" -> message id
	final Map<String, Long> hiddenUpTo = new HashMap<String, Long>(); // "member:channel" -> message id
	final Map<String, Upload> files = new HashMap<String, Upload>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** Things to do outside the lock: {"emit", room, payload} or {"push", token, extras}. */
	final List<Object[]> out = new ArrayList<Object[]>();
	int nextId = 1000;
	long nextMessageId;

	StandInState(String base, String seedText) {
		this.base = base;
		String text = seedText.replace("{base_enc}", enc(base)).replace("{base}", base);
		s = gson.fromJson(text, Seed.class);
		long now = now();
		for (Member m : s.members) m.played_at = now - m.play_min_ago * 60L;
		for (Friendship f : s.friends) {
			f.created = now - f.min_ago * 60L;
			channel(f.channel_id, "friend", 0, f.created, f.a, f.b);
		}
		for (Group g : s.groups) {
			Channel c = channel(g.channel_id, "group", g.group_id, now - g.min_ago * 60L);
			c.members.addAll(g.members);
		}
		for (Message m : s.messages) {
			m.message_id = ++nextMessageId;
			m.created = now - m.min_ago * 60L;
			for (int member : channels.get(m.channel_id).members) {
				if (!m.unread || member == m.sender) lastRead.put(member + ":" + m.channel_id, m.message_id);
			}
		}
	}

	private Channel channel(int id, String type, int parent, long created, Integer... members) {
		Channel c = new Channel();
		c.channel_id = id;
		c.type = type;
		c.parent_id = parent;
		c.created = created;
		Collections.addAll(c.members, members);
		channels.put(id, c);
		return c;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	//==============================================================================================
	// Dispatch
	//==============================================================================================

	synchronized Reply handle(String path, Map<String, String> p, Map<String, Upload> up) {
		try {
			if (path.equals("/appapi/changephoto.php")) return json(changePhoto(p, up.get("imgfile")));
			if (path.startsWith("/files/")) return file(path.substring(7));
			if (path.startsWith("/img/")) return new Reply(200, image(path.substring(5)), "image/png");
			if (path.startsWith("/v2/embed")) return page(path, p);
			if (path.equals("/oauth/requestTokenURL")) return oauthToken("&oauth_callback_confirmed=true");
			if (path.equals("/oauth/accessTokenURL")) return oauthToken("&screen_name=standin");
			if (!path.startsWith("/v2/")) throw new Fail(404, "Not found: " + path);
			return api(path.substring(3), p, up.get("photo"));
		} catch (Fail f) {
			return new Reply(f.code, gson.toJson(o("message", f.getMessage())).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}
	}

	private Reply api(String api, Map<String, String> p, Upload photo) {
		switch (api) {
		case "/version/latest": return json(versionLatest(p.get("client_version")));
		case "/auth/login": return json(login(p));
		case "/news/list": return json(o("news_list", page(newsList(), p, 20)));
		case "/shops/show": return json(shopMap(shop(num(p, "shop_id")), p));
		case "/shops/list/by-location": return json(o("shop_list", shops(p, null, null)));
		case "/shops/list/by-keyword": return json(o("shop_list", shops(p, p.get("keyword"), null)));
		case "/shops/list/by-area": return json(o("shop_list", shops(p, null, str(p.get("area_code")))));
		case "/area/list": return json(o("area_list", areaList(str(p.get("area_code")))));
		case "/subway/areas/list": return json(o("area_list", page(subwayAreas(), p, 100)));
		case "/subway/lines/list": return json(o("line_list", lines(str(p.get("area_code")))));
		case "/subway/stations/list": return json(o("station_list", stations(str(p.get("line_code")))));
		case "/subway/stations/search": return json(o("station_list", stationSearch(str(p.get("keyword")))));
		default:
		}
		Sess ss = sessions.get(str(p.get("session_key")));
		if (ss == null) throw new Fail(401, "Your session has expired. Please log in again.");
		Member me = member(ss.member);
		switch (api) {
		case "/session": return json(session(ss));
		case "/auth/logout": sessions.remove(ss.key); return json(o("result", 1));
		case "/tokens/update": setToken(ss, p.get("new_token")); return json(o("result", true));
		case "/profile/mine": return json(profileMap(me, true));
		case "/profile/phoenix_member": return json(phoenixMember(me));
		case "/profile/create": return json(profileSave(me, p, photo, true));
		case "/profile/update": return json(profileSave(me, p, photo, false));
		case "/profile/photo/destroy": talk(me).image = ""; return json(o());
		case "/profile/show": return json(profileShow(me, memberByAccount(p.get("account_id"))));
		case "/cards/primary": return json(cardMap(primary(me, true), true));
		case "/cards/update": return json(cardUpdate(me, p));
		case "/cards/list": return json(cardsList(me));
		case "/cards/destroy": return json(o("result", cardDestroy(me, p.get("rfid"))));
		case "/settings": return json(settings(me));
		case "/settings/update": return json(settingsUpdate(me, p));
		case "/legal/talk/tos": return json(o("html", s.talk_tos));
		case "/notifications/count": return json(counts(me));
		case "/home/stat": return json(o("menu", menu(me), "notification", counts(me)));
		case "/banner/stat": return json(bannerList());
		case "/record/today": case "/record/stats": case "/award/today": return json(o("str", gameData(me, api)));
		case "/clubs/show": return json(clubMap(num(p, "club_id")));
		case "/playnavi/shop": return json(o("name", shop(num(p, "shop_id")).name, "players", players(me, "shop", num(p, "shop_id"))));
		case "/playnavi/club": return json(o("name", club(num(p, "club_id")).name, "players", players(me, "club", num(p, "club_id"))));
		case "/playnavi/friend": return json(o("players", players(me, "friend", 0)));
		case "/etc/address": return json(o("address", address(dbl(p, "latitude"), dbl(p, "longitude"))));
		case "/friends/list": return json(o("friend_list", friendList(me, friendsOf(me))));
		case "/friends/search": return json(o("friend_list", friendList(me, friendSearch(me, p))));
		case "/friends/players": return json(o("players", friendPlayers(me)));
		case "/friends/check": return json(friendCheck(me, memberByAccount(p.get("account_id"))));
		case "/friend_requests/create": return json(friendRequest(me, memberByAccount(p.get("account_id"))));
		case "/friend_requests/accept": return json(o("result", friendAccept(me, num(p, "friend_request_id"))));
		case "/recommendations/list": return json(o("recommendation_list", recommendations(me)));
		case "/recommendations/destroy": return json(o("recommendation_list", recommendationDestroy(me, memberByAccount(p.get("account_id")))));
		case "/blocks/list": return json(o("block_list", blockList(me, str(p.get("type")))));
		case "/blocks/create": return json(block(me, p));
		case "/blocks/restore": return json(unblock(me, p, false));
		case "/blocks/destroy": return json(unblock(me, p, true));
		case "/channels/list": return json(channelList(me));
		case "/channels/show": return json(channelMap(me, myChannel(me, num(p, "channel_id")), true));
		case "/channels/leave": return json(channelLeave(me, myChannel(me, num(p, "channel_id"))));
		case "/messages/list": return json(o("message_list", messageList(me, p)));
		case "/messages/create": return json(messageMap(me, post(me, num(p, "channel_id"), p, photo)));
		case "/groups/list": return json(groupList(me));
		case "/groups/show": return json(groupShow(me, group(num(p, "group_id"))));
		case "/groups/create": return json(groupMap(me, groupCreate(me, p.get("name"), str(p.get("introduction")), photo, me.member_id)));
		case "/groups/create/by-channel": return json(groupMap(me, groupByChannel(me, p)));
		case "/groups/update": return json(groupMap(me, groupUpdate(me, p, photo)));
		case "/groups/leave": return json(groupMap(me, groupLeave(me, group(num(p, "group_id")))));
		case "/groups/delete": return json(groupMap(me, groupDelete(me, group(num(p, "group_id")))));
		case "/group_requests/create": return new Reply(201, bytes(groupInvite(me, p)), "application/json; charset=utf-8");
		case "/group_requests/list": return json(o("group_request_list", invitationList(me)));
		case "/group_requests/accept": return json(o("result", invitationAnswer(me, num(p, "group_request_id"), "accept") != null));
		case "/group_requests/deny": return json(o("result", invitationAnswer(me, num(p, "group_request_id"), "deny") != null));
		case "/group_requests/block": return json(groupBlock(me, invitationAnswer(me, num(p, "group_request_id"), "block")));
		default: throw new Fail(404, "Not found: " + api);
		}
	}

	//==============================================================================================
	// Version, log-in, session, settings, home
	//==============================================================================================

	Map<String, Object> versionLatest(String client) {
		String latest = compareVersions(s.version.latest, s.version.minimum) < 0 ? s.version.minimum : s.version.latest;
		int obsoleted = client == null || compareVersions(client, s.version.minimum) < 0 ? 1 : 0;
		return o("latest", o("serial", s.version.serial, "type", "android", "version", latest, "link", s.version.link, "obsoleted", obsoleted));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? toInt(x[i]) : 0) - (i < y.length ? toInt(y[i]) : 0);
			if (d != 0) return d;
		}
		return 0;
	}

	private Map<String, Object> login(Map<String, String> p) {
		Member m = null;
		for (Member x : s.members) if (x.login_id.equals(p.get("login_id"))) m = x;
		if (m == null || !m.password.equals(p.get("password"))) throw new Fail(406, "The login ID or password is incorrect.");
		Sess ss = new Sess();
		ss.key = hex(16);
		ss.web_key = hex(8);
		ss.member = m.member_id;
		sessions.put(ss.key, ss);
		setToken(ss, p.get("device_token"));
		return session(ss);
	}

	/** Keys a device token to one session only: the device that now holds it. */
	private void setToken(Sess ss, String token) {
		if (token == null || token.length() == 0) return;
		for (Sess o : sessions.values()) if (token.equals(o.token)) o.token = null;
		ss.token = token;
	}

	Sess loginSession(String loginId) {
		for (Member m : s.members) if (m.login_id.equals(loginId)) {
			Map<String, String> p = new HashMap<String, String>();
			p.put("login_id", loginId);
			p.put("password", m.password);
			return sessions.get((String) login(p).get("session_key"));
		}
		throw new IllegalArgumentException("no member " + loginId);
	}

	private Map<String, Object> session(Sess ss) {
		Member m = member(ss.member);
		Card c = primary(m, false);
		return o("type", "account", "m_seq", m.member_id, "session_key", ss.key, "avatar_name", m.avatar_name,
				"use_avatar", false, "avatar_image_url", img("avatar_" + m.member_id), "login_id", m.login_id,
				"encrypted_login_pw", sha256(m.password), "gender", m.gender, "rfid", c == null ? "" : c.rfid,
				"web_auth_key", ss.web_key, "mem_type", m.paid ? "paid" : "free", "device_token", ss.token,
				"primary_card_image_url", c == null ? "" : cardImage(c));
	}

	private Map<String, Object> settings(Member m) {
		return o("friend_blocks_count", blocksOf(m, "member").size(), "group_blocks_count", blocksOf(m, "group").size(),
				"allow_message_preview", m.allow_preview, "allow_push_notification", m.allow_push);
	}

	private Map<String, Object> settingsUpdate(Member m, Map<String, String> p) {
		if (p.containsKey("allow_push_notification")) m.allow_push = "1".equals(p.get("allow_push_notification"));
		if (p.containsKey("allow_message_preview")) m.allow_preview = "1".equals(p.get("allow_message_preview"));
		return settings(m);
	}

	/** Badges: unchecked friends, friend requests to me, group invitations, unread messages. */
	Map<String, Object> counts(Member m) {
		int friends = 0, channelsUnread = 0;
		for (Friendship f : s.friends) {
			if (f.a == m.member_id && !f.checked_a && !blocked(m, f.b)) friends++;
			if (f.b == m.member_id && !f.checked_b && !blocked(m, f.a)) friends++;
		}
		int recs = 0;
		for (FriendRequest r : requests) if (r.to == m.member_id) recs++;
		int groups = invitationsOf(m).size();
		for (Channel c : channels.values()) if (visible(m, c)) channelsUnread += unread(m, c);
		return o("all", friends + recs + groups + channelsUnread, "channels", channelsUnread, "recommendations", recs,
				"friends", friends, "groups", groups);
	}

	/** The home menu: entries for paid members lead free members to the paid-member gate. */
	private List<Object> menu(Member m) {
		List<Object> list = new ArrayList<Object>();
		for (MenuItem i : s.menu) list.add(o("id", i.id, "enable", i.enable, "link", i.paid && !m.paid ? "phoenixdart://need.iap" : i.link));
		return list;
	}

	private List<Object> bannerList() {
		List<Object> list = new ArrayList<Object>();
		for (Banner b : s.banners) list.add(o("link", b.link, "image", b.image));
		return list;
	}

	private List<Object> newsList() {
		List<News> sorted = new ArrayList<News>(s.news);
		sorted.sort(Comparator.comparingInt((News n) -> n.news_id).reversed());
		List<Object> list = new ArrayList<Object>();
		for (News n : sorted) list.add(o("news_id", n.news_id, "icon_url", img("news_" + n.news_id), "title", n.title, "subtitle", n.subtitle, "link", n.link));
		return list;
	}

	//==============================================================================================
	// Talk profile, cards, play data
	//==============================================================================================

	private Profile talk(Member m) {
		if (m.profile == null) throw new Fail(404, "No talk profile.");
		return m.profile;
	}

	Map<String, Object> profileMap(Member m, boolean withStatus) {
		Profile t = talk(m);
		String image = t.image != null ? t.image : img("member_" + m.member_id);
		Map<String, Object> r = o("member_id", m.member_id, "account_id", m.account_id, "name", t.name, "image_url", image,
				"thumbnail_url", image, "medium_thumbnail_url", image, "birthday", t.birthday, "gender", t.gender);
		if (withStatus) r.put("status", t.status);
		return r;
	}

	private Map<String, Object> phoenixMember(Member m) {
		Card c = primary(m, true);
		return o("name", c.name, "gender", m.gender, "birthday", m.birthday, "profile", c.profile, "solar", m.solar);
	}

	private Map<String, Object> profileSave(Member m, Map<String, String> p, Upload photo, boolean create) {
		if (create && m.profile != null) throw new Fail(406, "The talk profile already exists.");
		Profile t = create ? new Profile() : talk(m);
		String name = str(p.get("name")).trim();
		if (name.length() == 0) throw new Fail(406, "Please enter a name.");
		t.name = name;
		if (p.containsKey("status")) t.status = p.get("status");
		if (p.containsKey("birthday")) t.birthday = p.get("birthday");
		if (p.containsKey("gender")) t.gender = p.get("gender");
		if (photo != null) t.image = keep(photo);
		m.profile = t;
		Map<String, Object> r = profileMap(m, true);
		if (create) r.put("id", m.member_id);
		return r;
	}

	private Map<String, Object> profileShow(Member me, Member m) {
		Map<String, Object> r = profileMap(m, true);
		Card c = primary(m, false);
		Friendship f = friendship(me, m);
		r.put("rfid", c == null ? "" : c.rfid);
		r.put("is_friend", f != null);
		r.put("channel_id", f == null ? 0 : f.channel_id);
		return r;
	}

	Card primary(Member m, boolean required) {
		for (Card c : s.cards) if (c.owner == m.member_id && "primary".equals(c.slot)) return c;
		if (required) throw new Fail(404, "No card.");
		return null;
	}

	private String cardImage(Card c) {
		return c.image != null ? c.image : img("card_" + c.rfid);
	}

	private Map<String, Object> cardMap(Card c, boolean full) {
		Map<String, Object> r = o("home_shop_id", c.home_shop_id, "home_club_id", c.home_club_id, "card_number", c.card_number,
				"name", c.name, "profile", str(c.profile), "is_profile_open", c.is_profile_open, "class", c.cls,
				"class_image_url", img("class_" + c.cls), "rank", c.rank, "rank_image_url", img("rank_" + c.rank),
				"title", c.title, "title_image_url", img("title_" + c.title), "rating", c.rating,
				"rating_difference", c.rating_difference, "mpr", c.mpr, "mpr_difference", c.mpr_difference, "ppd", c.ppd,
				"ppd_difference", c.ppd_difference, "rfid", c.rfid, "image_url", cardImage(c));
		if (full) {
			r.put("style_image_url", img("style_" + c.style_remain_day));
			r.put("style_remain_day", c.style_remain_day);
		}
		return r;
	}

	private Map<String, Object> cardUpdate(Member m, Map<String, String> p) {
		Card c = primary(m, true);
		String name = p.get("name"), profile = p.get("profile");
		if ((name != null && name.matches(".*[<>\"&].*")) || (profile != null && profile.matches("(?s).*[<>\"&].*"))) {
			throw new Fail(406, "Illegal character.");
		}
		if (name != null) c.name = name;
		if (profile != null) c.profile = profile;
		if (p.containsKey("is_profile_open")) c.is_profile_open = "1".equals(p.get("is_profile_open"));
		return cardMap(c, true);
	}

	private Map<String, Object> cardsList(Member m) {
		List<Object> league = new ArrayList<Object>(), sub = new ArrayList<Object>();
		for (Card c : s.cards) if (c.owner == m.member_id) {
			if ("league".equals(c.slot)) league.add(cardMap(c, false));
			if ("sub".equals(c.slot)) sub.add(cardMap(c, false));
		}
		Card c = primary(m, false);
		return o("league_cards", league, "sub_cards", sub, "primary_card", c == null ? null : cardMap(c, false));
	}

	/** Removes a sub or league card of mine; the primary card stays. */
	private boolean cardDestroy(Member m, String rfid) {
		for (Card c : s.cards) if (c.owner == m.member_id && c.rfid.equals(rfid) && !"primary".equals(c.slot)) {
			s.cards.remove(c);
			return true;
		}
		return false;
	}

	private Map<String, Object> changePhoto(Map<String, String> p, Upload file) {
		Member m = null;
		for (Member x : s.members) if (x.login_id.equals(p.get("id")) && x.password.equals(p.get("password"))) m = x;
		if (m == null) return o("result", "The ID or password is incorrect.");
		Card c = primary(m, false);
		if (c == null) return o("result", "There is no card to change.");
		if (file == null) return o("result", "No image was sent.");
		c.image = keep(file);
		return o("result", "Success");
	}

	private String gameData(Member m, String api) {
		Card c = primary(m, true);
		if (api.equals("/record/today")) {
			return String.format(Locale.US, "[%s] Today's record\nRating %.2f (%+.2f)\nPPD %.2f (%+.2f)\nMPR %.2f (%+.2f)",
					c.name, c.rating, c.rating_difference, c.ppd, c.ppd_difference, c.mpr, c.mpr_difference);
		}
		if (api.equals("/record/stats")) {
			return String.format(Locale.US, "[%s] Stats\nClass %s / Rank %d / Titles %d\nRating %.2f  PPD %.2f  MPR %.2f",
					c.name, c.cls, c.rank, c.title, c.rating, c.ppd, c.mpr);
		}
		StringBuilder sb = new StringBuilder("[" + c.name + "] Today's awards");
		if (c.awards == null || c.awards.isEmpty()) sb.append("\nNone yet");
		else for (Map.Entry<String, Integer> e : c.awards.entrySet()) sb.append("\n").append(e.getKey()).append(" x").append(e.getValue());
		return sb.toString();
	}

	private Club club(int id) {
		for (Club c : s.clubs) if (c.id == id) return c;
		throw new Fail(404, "No such club.");
	}

	private Map<String, Object> clubMap(int id) {
		Club c = club(id);
		return o("id", c.id, "name", c.name, "news", c.news, "club_event", c.club_event);
	}

	private long agoMinutes(Member m) {
		return (now() - m.played_at) / 60;
	}

	/** Players (card holders other than me) at a shop, in a club, or among my friends. */
	private List<Object> players(Member me, String where, int id) {
		List<Object> list = new ArrayList<Object>();
		for (Member m : s.members) {
			Card c = primary(m, false);
			if (m == me || c == null || blocked(me, m.member_id)) continue;
			Friendship f = friendship(me, m);
			if (where.equals("shop") && m.play_shop != id) continue;
			if (where.equals("club") && c.home_club_id != id) continue;
			if (where.equals("friend") && f == null) continue;
			Shop sh = m.play_shop > 0 ? shop(m.play_shop) : null;
			long ago = agoMinutes(m);
			list.add(o("channel_id", f == null ? 0 : f.channel_id, "rfid", c.rfid, "name", c.name,
					"friend_name", m.profile == null ? c.name : m.profile.name,
					"thumbnail_url", m.profile == null ? cardImage(c) : profileMap(m, false).get("thumbnail_url"),
					"profile", c.is_profile_open ? str(c.profile) : "", "shop_id", m.play_shop, "shop_name", sh == null ? "" : sh.name,
					"is_playing", ago <= 30, "ago", sh == null ? null : "" + ago, "is_talk_friend", f != null));
		}
		return list;
	}

	private List<Object> friendPlayers(Member me) {
		List<Object> list = new ArrayList<Object>();
		for (Member m : friendsOf(me)) {
			Card c = primary(m, false);
			if (c == null || m.play_shop == 0) continue;
			Map<String, Object> t = profileMap(m, false);
			list.add(o("m_seq", m.member_id, "rfid", c.rfid, "name", c.name, "profile", c.is_profile_open ? str(c.profile) : "",
					"shop_id", m.play_shop, "shop_name", shop(m.play_shop).name, "thumbnail_url", t.get("thumbnail_url"),
					"medium_thumbnail_url", t.get("medium_thumbnail_url"), "is_playing", agoMinutes(m) <= 30, "ago", (int) agoMinutes(m)));
		}
		return list;
	}

	//==============================================================================================
	// Shops, areas, subway, address
	//==============================================================================================

	Shop shop(int id) {
		for (Shop x : s.shops) if (x.shop_id == id) return x;
		throw new Fail(404, "No such shop.");
	}

	/**
	 * Filter bits, as SettingDialog sets them: 8 = option 1, VS shops; 1 = option 2, VSS shops;
	 * 2 = option 3, new shops; 4 = option 4, the other shops (none of the three flags). A shop is
	 * listed when one of its kinds is on. 16 = option 5 (not in the "all" set): only shops with
	 * news. A request without filter counts as 15, every kind.
	 */
	static boolean passes(Shop x, int filter) {
		int kinds = (x.vs ? 8 : 0) | (x.vss ? 1 : 0) | (x.is_new ? 2 : 0);
		if (kinds == 0) kinds = 4;
		if ((filter & 16) != 0 && (x.news == null || x.news.length() == 0)) return false;
		return (kinds & filter) != 0;
	}

	private List<Object> shops(Map<String, String> p, String keyword, String area) {
		int filter = p.containsKey("filter") ? num(p, "filter") : 15;
		final boolean located = p.containsKey("current_latitude") && p.containsKey("current_longitude");
		final double lat = located ? dbl(p, "current_latitude") : 0, lon = located ? dbl(p, "current_longitude") : 0;
		List<Shop> found = new ArrayList<Shop>();
		for (Shop x : s.shops) {
			if (!passes(x, filter)) continue;
			if (area != null && !(x.area_code.equals(area) || x.area_code.startsWith(area + "-"))) continue;
			if (keyword != null && keyword.length() > 0) {
				String k = keyword.toLowerCase(Locale.ROOT);
				if (!x.name.toLowerCase(Locale.ROOT).contains(k) && !x.address.toLowerCase(Locale.ROOT).contains(k)) continue;
			}
			found.add(x);
		}
		if ("name".equals(p.get("sort")) || !located) found.sort(Comparator.comparing((Shop x) -> x.name.toLowerCase(Locale.ROOT)));
		else found.sort(Comparator.comparingDouble((Shop x) -> metres(lat, lon, x.latitude, x.longitude)));
		List<Object> list = new ArrayList<Object>();
		for (Shop x : found) list.add(shopMap(x, p));
		return page(list, p, 100);
	}

	private Map<String, Object> shopMap(Shop x, Map<String, String> p) {
		String distance = "";
		if (p.containsKey("current_latitude") && p.containsKey("current_longitude")) {
			double d = metres(dbl(p, "current_latitude"), dbl(p, "current_longitude"), x.latitude, x.longitude);
			distance = d < 1000 ? Math.round(d) + "m" : String.format(Locale.US, "%.1fkm", d / 1000);
		}
		return o("shop_id", x.shop_id, "name", x.name, "address", x.address, "phone", x.phone, "latitude", x.latitude,
				"longitude", x.longitude, "distance", distance, "image_url", img("shop_" + x.shop_id), "news", str(x.news),
				"is_vs_shop", x.vs, "is_vss_shop", x.vss, "is_new_shop", x.is_new);
	}

	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000, dl = Math.toRadians(lat2 - lat1), dn = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dl / 2) * Math.sin(dl / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private List<Object> areaList(String parent) {
		List<Object> list = new ArrayList<Object>();
		for (Area a : s.areas) if (a.parent.equals(parent)) {
			boolean children = false;
			for (Area c : s.areas) children |= c.parent.equals(a.area_code);
			list.add(o("area_code", a.area_code, "name", a.name, "has_children", children));
		}
		return list;
	}

	private List<Object> subwayAreas() {
		List<Object> list = new ArrayList<Object>();
		for (SubwayArea a : s.subway_areas) list.add(o("name", a.name, "code", a.code));
		return list;
	}

	private String subwayAreaName(String code) {
		for (SubwayArea a : s.subway_areas) if (a.code.equals(code)) return a.name;
		return "";
	}

	private Line line(String code) {
		for (Line l : s.lines) if (l.code.equals(code)) return l;
		throw new Fail(404, "No such line.");
	}

	private List<Object> lines(String area) {
		List<Object> list = new ArrayList<Object>();
		for (Line l : s.lines) if (area.length() == 0 || l.area.equals(area)) list.add(o("name", l.name, "code", l.code, "area_name", subwayAreaName(l.area)));
		return list;
	}

	private List<Object> stations(String lineCode) {
		Line l = line(lineCode);
		List<Object> list = new ArrayList<Object>();
		for (Station x : s.stations) if (x.line.equals(l.code)) list.add(o("name", x.name, "code", x.code, "latitude", x.latitude, "longitude", x.longitude, "line_name", l.name));
		return list;
	}

	private List<Object> stationSearch(String keyword) {
		List<Object> list = new ArrayList<Object>();
		for (Station x : s.stations) if (x.name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) {
			Line l = line(x.line);
			list.add(o("name", x.name, "code", toInt(x.code), "latitude", x.latitude, "longitude", x.longitude, "line_name", l.name, "area_name", subwayAreaName(l.area)));
		}
		return list;
	}

	/** A reverse geocoder's stand-in: names the nearest station and its area. */
	private String address(double lat, double lon) {
		Station best = null;
		for (Station x : s.stations) if (best == null || metres(lat, lon, x.latitude, x.longitude) < metres(lat, lon, best.latitude, best.longitude)) best = x;
		Line l = line(best.line);
		return String.format(Locale.US, "Near %s Station (%s), %s", best.name, l.name, subwayAreaName(l.area));
	}

	//==============================================================================================
	// Friends, requests, recommendations, blocks
	//==============================================================================================

	Member member(int id) {
		for (Member m : s.members) if (m.member_id == id) return m;
		throw new Fail(406, "No such member.");
	}

	Member memberByAccount(String account) {
		for (Member m : s.members) if (m.account_id.equals(account)) return m;
		throw new Fail(406, "No such member.");
	}

	Member memberByLogin(String login) {
		for (Member m : s.members) if (m.login_id.equals(login)) return m;
		throw new IllegalArgumentException("no member " + login);
	}

	private Friendship friendship(Member a, Member b) {
		for (Friendship f : s.friends) {
			if ((f.a == a.member_id && f.b == b.member_id) || (f.b == a.member_id && f.a == b.member_id)) return f;
		}
		return null;
	}

	private boolean blocked(Member me, int other) {
		for (Block b : s.blocks) if (b.member == me.member_id && "member".equals(b.type) && b.target == other) return true;
		return false;
	}

	private List<Block> blocksOf(Member m, String type) {
		List<Block> list = new ArrayList<Block>();
		for (Block b : s.blocks) if (b.member == m.member_id && b.type.equals(type)) list.add(b);
		return list;
	}

	/** My friends with a talk profile that I have not blocked, by name. */
	private List<Member> friendsOf(Member me) {
		List<Member> list = new ArrayList<Member>();
		for (Member m : s.members) if (m != me && m.profile != null && friendship(me, m) != null && !blocked(me, m.member_id)) list.add(m);
		list.sort(Comparator.comparing((Member m) -> m.profile.name.toLowerCase(Locale.ROOT)));
		return list;
	}

	private List<Object> friendList(Member me, List<Member> members) {
		List<Object> list = new ArrayList<Object>();
		for (Member m : members) {
			Friendship f = friendship(me, m);
			Card c = primary(m, false);
			Map<String, Object> r = profileMap(m, true);
			r.put("channel_id", f.channel_id);
			r.put("created_at", f.created);
			r.put("friend_id", f.id);
			r.put("is_checked", f.a == me.member_id ? f.checked_a : f.checked_b);
			r.put("is_playing", m.play_shop > 0 && agoMinutes(m) <= 30);
			r.put("rfid", c == null ? "" : c.rfid);
			list.add(r);
		}
		return list;
	}

	/**
	 * Friends to invite: not in the excepted channel or group (nor invited to it). gender (m,f),
	 * age_range (20 = under 30, 30, 40, 50 = 50 and over) and class_names (c, b, a, gm: the card
	 * class's first letter, or gm; a friend with no card has no class to leave out) keep only the
	 * listed values when sent. same_homeshop, same_club
	 * and same_league at "0" leave out friends who share my home shop, club or league; at "1" (or
	 * unsent) they stay, so everything selected lists every friend.
	 */
	private List<Member> friendSearch(Member me, Map<String, String> p) {
		Set<Integer> except = new HashSet<Integer>();
		if (p.containsKey("except_channel_id")) {
			Channel c = channels.get(num(p, "except_channel_id"));
			if (c != null) except.addAll(c.members);
		}
		if (p.containsKey("except_group_id")) {
			Group g = group(num(p, "except_group_id"));
			except.addAll(g.members);
			for (Invitation i : s.invitations) if (i.group_id == g.group_id) except.add(i.member);
		}
		Card mine = primary(me, false);
		List<Member> list = new ArrayList<Member>();
		for (Member m : friendsOf(me)) {
			if (except.contains(m.member_id)) continue;
			Card c = primary(m, false);
			if (p.containsKey("gender") && !listed(p.get("gender"), "f".equals(m.profile.gender) ? "f" : "m")) continue;
			if (p.containsKey("age_range")) {
				int age = LocalDate.parse(m.profile.birthday).until(LocalDate.now()).getYears();
				if (!listed(p.get("age_range"), "" + Math.max(20, Math.min(50, age / 10 * 10)))) continue;
			}
			if (p.containsKey("class_names") && c != null) {
				String cls = c.cls.toLowerCase(Locale.ROOT);
				if (!listed(p.get("class_names"), cls.startsWith("gm") ? "gm" : cls.length() > 0 ? cls.substring(0, 1) : "")) continue;
			}
			if (mine != null && c != null) {
				if ("0".equals(p.get("same_homeshop")) && c.home_shop_id == mine.home_shop_id) continue;
				if ("0".equals(p.get("same_club")) && c.home_club_id != 0 && c.home_club_id == mine.home_club_id) continue;
				if ("0".equals(p.get("same_league")) && c.league != 0 && c.league == mine.league) continue;
			}
			list.add(m);
		}
		return list;
	}

	private static boolean listed(String csv, String value) {
		for (String v : csv.split(",")) if (v.trim().equalsIgnoreCase(value)) return true;
		return false;
	}

	private Map<String, Object> friendCheck(Member me, Member m) {
		Friendship f = friendship(me, m);
		if (f != null) {
			if (f.a == me.member_id) f.checked_a = true;
			else f.checked_b = true;
		}
		return o("member_id", m.member_id, "friend_id", f == null ? 0 : f.id);
	}

	private Map<String, Object> friendRequest(Member me, Member to) {
		if (to == me) throw new Fail(406, "You cannot send a request to yourself.");
		if (friendship(me, to) != null) throw new Fail(406, "You are already friends.");
		FriendRequest r = null;
		for (FriendRequest x : requests) if (x.from == me.member_id && x.to == to.member_id) r = x;
		if (r == null) {
			r = new FriendRequest();
			r.id = ++nextId;
			r.from = me.member_id;
			r.to = to.member_id;
			requests.add(r);
			if (!blocked(to, me.member_id)) {
				push(to, o("type", "friend_request", "message_id", 0, "message_type", "", "sender_id", me.account_id, "channel_id", 0,
						"channel_name", "", "channel_type", "", "parent_id", 0, "alert", nameOf(me) + " sent you a friend request."));
			}
		}
		Map<String, Object> t = profileMap(to, false);
		return o("status", "requested", "friend_request_id", r.id, "account_id", to.account_id, "name", t.get("name"), "image_url", t.get("image_url"));
	}

	private boolean friendAccept(Member me, int id) {
		FriendRequest r = null;
		for (FriendRequest x : requests) if (x.id == id && x.to == me.member_id) r = x;
		if (r == null) throw new Fail(406, "No such friend request.");
		Member from = member(r.from);
		if (friendship(me, from) == null) {
			Friendship f = new Friendship();
			f.id = ++nextId;
			f.a = from.member_id;
			f.b = me.member_id;
			f.checked_a = false;
			f.created = now();
			f.channel_id = ++nextId;
			channel(f.channel_id, "friend", 0, f.created, f.a, f.b);
			s.friends.add(f);
		}
		requests.removeIf(x -> (x.from == from.member_id && x.to == me.member_id) || (x.to == from.member_id && x.from == me.member_id));
		s.recommendations.removeIf(x -> (x.member == me.member_id && x.target == from.member_id) || (x.member == from.member_id && x.target == me.member_id));
		return true;
	}

	/** Recommended members, and members with a friend request to or from me. */
	private List<Object> recommendations(Member me) {
		List<Object> list = new ArrayList<Object>();
		for (Member m : s.members) {
			if (m == me || m.profile == null || blocked(me, m.member_id) || friendship(me, m) != null) continue;
			FriendRequest sent = null, received = null;
			for (FriendRequest r : requests) {
				if (r.from == me.member_id && r.to == m.member_id) sent = r;
				if (r.to == me.member_id && r.from == m.member_id) received = r;
			}
			boolean recommended = false;
			for (Recommendation r : s.recommendations) recommended |= r.member == me.member_id && r.target == m.member_id;
			if (!recommended && sent == null && received == null) continue;
			Map<String, Object> r = profileMap(m, true);
			Card c = primary(m, false);
			r.put("channel_id", 0);
			r.put("is_friend", false);
			r.put("rfid", c == null ? "" : c.rfid);
			r.put("sent", sent != null);
			r.put("requested", sent != null);
			r.put("sent_id", sent == null ? "" : "" + sent.id);
			r.put("received", received != null);
			r.put("received_id", received == null ? "" : "" + received.id);
			list.add(r);
		}
		return list;
	}

	/** Takes a member off my recommendations, and drops a request from them to me. */
	private List<Object> recommendationDestroy(Member me, Member m) {
		s.recommendations.removeIf(x -> x.member == me.member_id && x.target == m.member_id);
		requests.removeIf(x -> x.to == me.member_id && x.from == m.member_id);
		return recommendations(me);
	}

	private List<Object> blockList(Member me, String type) {
		List<Object> list = new ArrayList<Object>();
		for (Block b : blocksOf(me, type)) list.add(blockEntry(me, b, true));
		return list;
	}

	private Map<String, Object> blockEntry(Member me, Block b, boolean withChannel) {
		if (b.type.equals("group")) {
			Group g = group(b.target);
			Map<String, Object> r = groupMap(me, g);
			r.remove("introduction");
			if (!withChannel) r.remove("channel");
			return r;
		}
		Member m = member(b.target);
		Map<String, Object> r = profileMap(m, true);
		r.put("group_id", 0);
		Friendship f = friendship(me, m);
		if (withChannel) {
			r.put("member_count", 0);
			r.put("member_names", "");
			r.put("channel_id", f == null ? 0 : f.channel_id);
			if (f != null) r.put("channel", channelMap(me, channels.get(f.channel_id), false));
		}
		return r;
	}

	/** Blocks a member (or a group) by target_id; blocking again keeps the one row. */
	private Map<String, Object> block(Member me, Map<String, String> p) {
		String type = p.containsKey("type") ? p.get("type") : "member";
		int target = num(p, "target_id");
		if (type.equals("group")) group(target);
		else if (member(target) == me) throw new Fail(406, "You cannot block yourself.");
		Block b = null;
		for (Block x : blocksOf(me, type)) if (x.target == target) b = x;
		if (b == null) {
			b = new Block();
			b.member = me.member_id;
			b.type = type;
			b.target = target;
			s.blocks.add(b);
		}
		Map<String, Object> t = blockEntry(me, b, false);
		t.put("id", target);
		return o("target", t, "type", type);
	}

	/** Unblocks (restore), or drops the row and with it the friendship (destroy). */
	private Map<String, Object> unblock(Member me, Map<String, String> p, boolean destroy) {
		String type = p.containsKey("type") ? p.get("type") : "member";
		int target = num(p, "target_id");
		Block b = null;
		for (Block x : blocksOf(me, type)) if (x.target == target) b = x;
		if (b == null) throw new Fail(406, "Not blocked.");
		Map<String, Object> r = o("target", blockEntry(me, b, false), "type", type);
		s.blocks.remove(b);
		if (destroy && type.equals("member")) {
			Friendship f = friendship(me, member(target));
			if (f != null) s.friends.remove(f);
		}
		return r;
	}

	//==============================================================================================
	// Channels and messages
	//==============================================================================================

	private Channel myChannel(Member me, int id) {
		Channel c = channels.get(id);
		if (c == null || !c.members.contains(me.member_id)) throw new Fail(406, "You are not in this room.");
		return c;
	}

	private List<Message> messagesOf(Member me, Channel c) {
		Long hidden = hiddenUpTo.get(me.member_id + ":" + c.channel_id);
		List<Message> list = new ArrayList<Message>();
		for (Message m : s.messages) if (m.channel_id == c.channel_id && (hidden == null || m.message_id > hidden)) list.add(m);
		return list;
	}

	/** Listed rooms: groups always, 1:1 rooms with messages; a left room until a new message. */
	private boolean visible(Member me, Channel c) {
		if (!c.members.contains(me.member_id)) return false;
		if (c.type.equals("friend")) {
			for (int o : c.members) if (o != me.member_id && blocked(me, o)) return false;
		}
		boolean left = hiddenUpTo.containsKey(me.member_id + ":" + c.channel_id);
		return !messagesOf(me, c).isEmpty() || (c.type.equals("group") && !left);
	}

	private int unread(Member me, Channel c) {
		Long read = lastRead.get(me.member_id + ":" + c.channel_id);
		int n = 0;
		for (Message m : messagesOf(me, c)) if (m.sender != me.member_id && (read == null || m.message_id > read)) n++;
		return n;
	}

	private Group groupOf(Channel c) {
		return c.type.equals("group") ? group(c.parent_id) : null;
	}

	private String memberNames(List<Integer> ids, Member except) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) if (except == null || id != except.member_id) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(nameOf(member(id)));
		}
		return sb.toString();
	}

	private static String lastText(Message m) {
		if (m == null) return "";
		if ("image".equals(m.type)) return "[Photo]";
		if ("position".equals(m.type)) return "[Location] " + str(m.address);
		return str(m.text);
	}

	private Map<String, Object> channelMap(Member me, Channel c, boolean full) {
		List<Message> msgs = messagesOf(me, c);
		Message last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
		Group g = groupOf(c);
		Member other = null;
		for (int id : c.members) if (id != me.member_id) other = member(id);
		Map<String, Object> r = o("type", c.type, "member_count", c.members.size(), "member_names", memberNames(c.members, g == null ? me : null),
				"updated_at", last == null ? c.created : last.created, "channel_id", c.channel_id, "parent_id", c.parent_id,
				"last_message", lastText(last));
		if (full) {
			String image = g != null ? groupImage(g) : other != null && other.profile != null ? (String) profileMap(other, false).get("image_url") : "";
			Card card = other == null ? null : primary(other, false);
			r.put("unread_messages_count", unread(me, c));
			r.put("image_url", image);
			r.put("thumbnail_url", image);
			r.put("medium_thumbnail_url", image);
			r.put("name", g != null ? g.name : other == null ? "" : nameOf(other));
			r.put("deleted", c.deleted);
			r.put("rfid", g == null && card != null ? card.rfid : "");
		}
		return r;
	}

	private Map<String, Object> channelList(Member me) {
		List<Map<String, Object>> group = new ArrayList<Map<String, Object>>(), friend = new ArrayList<Map<String, Object>>();
		for (Channel c : channels.values()) if (visible(me, c)) (c.type.equals("group") ? group : friend).add(channelMap(me, c, true));
		Comparator<Map<String, Object>> newest = Comparator.comparingLong((Map<String, Object> m) -> (Long) m.get("updated_at")).reversed();
		group.sort(newest);
		friend.sort(newest);
		for (Map<String, Object> m : group) m.put("is_first_group", m == group.get(0));
		for (Map<String, Object> m : friend) m.put("is_first_friend", m == friend.get(0));
		List<Object> all = new ArrayList<Object>(group);
		all.addAll(friend);
		return o("channel_list", o("group", group, "friend", friend), "all", all, "count_group", group.size(), "count_friend", friend.size());
	}

	/** Deletes the conversation for me: the room and its messages so far leave my lists. */
	private Map<String, Object> channelLeave(Member me, Channel c) {
		Map<String, Object> r = channelMap(me, c, false);
		long max = 0;
		for (Message m : s.messages) if (m.channel_id == c.channel_id) max = Math.max(max, m.message_id);
		hiddenUpTo.put(me.member_id + ":" + c.channel_id, max);
		return r;
	}

	/** limit/offset count back from the newest; from + boundary=1 gives the ones after `from`. Oldest first. */
	private List<Object> messageList(Member me, Map<String, String> p) {
		Channel c = myChannel(me, num(p, "channel_id"));
		List<Message> msgs = messagesOf(me, c);
		List<Message> picked;
		if ("1".equals(p.get("boundary")) && p.containsKey("from")) {
			long from = lng(p, "from");
			picked = new ArrayList<Message>();
			for (Message m : msgs) if (m.message_id > from) picked.add(m);
		} else {
			int limit = p.containsKey("limit") ? num(p, "limit") : 20, offset = p.containsKey("offset") ? num(p, "offset") : 0;
			int end = Math.max(0, msgs.size() - offset);
			picked = msgs.subList(Math.max(0, end - limit), end);
		}
		if (!msgs.isEmpty()) lastRead.put(me.member_id + ":" + c.channel_id, msgs.get(msgs.size() - 1).message_id);
		List<Object> list = new ArrayList<Object>();
		for (Message m : picked) list.add(messageMap(me, m));
		return list;
	}

	private Map<String, Object> messageMap(Member me, Message m) {
		Member from = member(m.sender);
		Card c = primary(from, false);
		int titles = c == null ? 0 : c.title;
		StringBuilder titleImages = new StringBuilder();
		for (int i = 1; i <= Math.min(titles, 10); i++) titleImages.append(i > 1 ? "," : "").append(img("title_" + i));
		String thumb = m.image == null ? "" : m.image + "?thumb=1";
		return o("message_id", m.message_id, "type", m.type, "text", str(m.text), "created_at", "" + m.created, "mine", m.sender == me.member_id,
				"sender_account_id", from.account_id, "sender_name", nameOf(from), "sender_image_url", from.profile == null ? "" : profileMap(from, false).get("thumbnail_url"),
				"address", str(m.address), "latitude", m.latitude, "longitude", m.longitude,
				"attach_image_url", str(m.image), "attach_thumbnail_url", thumb, "attach_thumbnail_width", m.width, "attach_thumbnail_height", m.height,
				"title_image_url", titleImages.toString(), "total_title_count", titles);
	}

	/** Stores a message sent by HTTP or socket, emits it to the room and pushes it to the others. */
	Message post(Member me, int channelId, Map<String, String> p, Upload photo) {
		Channel c = myChannel(me, channelId);
		if (c.deleted) throw new Fail(406, "This group has been deleted.");
		String type = p.containsKey("type") ? p.get("type") : "message";
		Message m = new Message();
		m.message_id = ++nextMessageId;
		m.channel_id = c.channel_id;
		m.sender = me.member_id;
		m.type = type;
		m.created = now();
		if (type.equals("image")) {
			if (photo == null) throw new Fail(406, "No photo was sent.");
			m.image = keep(photo);
			int[] size = thumbSize(photo.data);
			m.width = size[0];
			m.height = size[1];
		} else if (type.equals("position")) {
			m.latitude = dbl(p, "latitude");
			m.longitude = dbl(p, "longitude");
			m.address = str(p.get("address"));
		} else {
			m.text = str(p.get("text"));
			if (m.text.trim().length() == 0) throw new Fail(406, "The message is empty.");
		}
		store(m);
		return m;
	}

	private void store(Message m) {
		Member from = member(m.sender);
		Channel c = channels.get(m.channel_id);
		s.messages.add(m);
		lastRead.put(from.member_id + ":" + c.channel_id, m.message_id);
		out.add(new Object[] { "emit", "" + c.channel_id, o("request_id", "", "message_id", m.message_id, "channel_id", c.channel_id,
				"type", m.type, "text", lastText(m), "sender_name", nameOf(from), "sender_image_url", from.profile == null ? "" : profileMap(from, false).get("thumbnail_url"),
				"title_image_url", "", "created_at", m.created) });
		if (m.type.equals("join") || m.type.equals("leave")) return;
		Group g = groupOf(c);
		for (int id : c.members) {
			Member to = member(id);
			if (to == from || blocked(to, from.member_id) || !to.allow_push) continue;
			push(to, o("type", "", "message_id", m.message_id, "message_type", m.type, "sender_id", from.account_id,
					"channel_id", c.channel_id, "channel_name", g != null ? g.name : nameOf(from), "channel_type", c.type,
					"parent_id", c.parent_id, "alert", nameOf(from) + (to.allow_preview ? " : " + lastText(m) : " sent you a message.")));
		}
	}

	private void notice(Member who, Channel c, String type, String text) {
		Message m = new Message();
		m.message_id = ++nextMessageId;
		m.channel_id = c.channel_id;
		m.sender = who.member_id;
		m.type = type;
		m.text = text;
		m.created = now();
		store(m);
	}

	private void push(Member to, Map<String, Object> notification) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("msg", gson.toJson(notification));
		for (Sess ss : sessions.values()) if (ss.member == to.member_id && ss.token != null) out.add(new Object[] { "push", ss.token, extras });
	}

	//==============================================================================================
	// Groups and invitations
	//==============================================================================================

	Group group(int id) {
		for (Group g : s.groups) if (g.group_id == id) return g;
		throw new Fail(406, "No such group.");
	}

	private String groupImage(Group g) {
		return g.image != null ? g.image : img("group_" + g.group_id);
	}

	private Map<String, Object> groupMap(Member me, Group g) {
		Channel c = channels.get(g.channel_id);
		String image = groupImage(g);
		Map<String, Object> ch = channelMap(me, c, false);
		ch.put("updated_at", ((Long) ch.get("updated_at")).intValue());
		return o("group_id", g.group_id, "channel_id", g.channel_id, "name", g.name, "introduction", str(g.introduction),
				"member_count", g.members.size(), "member_names", memberNames(g.members, null), "image_url", image, "thumbnail_url", image,
				"medium_thumbnail_url", image, "deleted", g.deleted, "is_owner", g.owner == me.member_id, "channel", ch);
	}

	private Map<String, Object> memberInfo(Member m) {
		Map<String, Object> r = profileMap(m, true);
		r.put("header_check", 0);
		r.put("is_request_member", false);
		return r;
	}

	private Map<String, Object> groupShow(Member me, Group g) {
		if (!g.members.contains(me.member_id)) throw new Fail(406, "You are not in this group.");
		Map<String, Object> r = groupMap(me, g);
		r.remove("channel");
		r.put("owner", g.owner == me.member_id);
		List<Object> members = new ArrayList<Object>(), invited = new ArrayList<Object>();
		members.add(memberInfo(member(g.owner)));
		for (int id : g.members) if (id != g.owner) members.add(memberInfo(member(id)));
		for (Invitation i : s.invitations) if (i.group_id == g.group_id) invited.add(memberInfo(member(i.member)));
		r.put("members", members);
		r.put("invited", invited);
		r.put("request", new ArrayList<Object>());
		return r;
	}

	private Map<String, Object> groupList(Member me) {
		List<Map<String, Object>> owner = new ArrayList<Map<String, Object>>(), notOwner = new ArrayList<Map<String, Object>>();
		for (Group g : s.groups) if (g.members.contains(me.member_id)) (g.owner == me.member_id ? owner : notOwner).add(groupMap(me, g));
		for (Map<String, Object> m : owner) m.put("is_first_owner", m == owner.get(0));
		for (Map<String, Object> m : notOwner) m.put("is_first_not_owner", m == notOwner.get(0));
		List<Object> all = new ArrayList<Object>(owner);
		all.addAll(notOwner);
		return o("group_list", o("owner", owner, "not_owner", notOwner), "all", all, "count_owner", owner.size(), "count_not_owner", notOwner.size());
	}

	private Group groupCreate(Member me, String name, String introduction, Upload photo, Integer... members) {
		if (name == null || name.trim().length() == 0) throw new Fail(406, "Please enter a group name.");
		Group g = new Group();
		g.group_id = ++nextId;
		g.channel_id = ++nextId;
		g.name = name.trim();
		g.introduction = introduction;
		g.owner = me.member_id;
		g.members = new ArrayList<Integer>();
		Collections.addAll(g.members, members);
		if (photo != null) g.image = keep(photo);
		s.groups.add(g);
		channel(g.channel_id, "group", g.group_id, now()).members.addAll(g.members);
		return g;
	}

	/** A group of the 1:1 room's two members and the invited friends, owned by me. */
	private Group groupByChannel(Member me, Map<String, String> p) {
		Channel c = myChannel(me, num(p, "channel_id"));
		List<Integer> members = new ArrayList<Integer>(c.members);
		for (String a : str(p.get("inviting")).split(",")) {
			if (a.trim().length() == 0) continue;
			Member m = memberByAccount(a.trim());
			if (!members.contains(m.member_id)) members.add(m.member_id);
		}
		members.remove(Integer.valueOf(me.member_id));
		members.add(0, me.member_id);
		return groupCreate(me, memberNames(members, null), "", null, members.toArray(new Integer[0]));
	}

	private Group owned(Member me, Group g) {
		if (g.owner != me.member_id) throw new Fail(406, "Only the group's owner can do this.");
		if (g.deleted) throw new Fail(406, "This group has been deleted.");
		return g;
	}

	private Group groupUpdate(Member me, Map<String, String> p, Upload photo) {
		Group g = owned(me, group(num(p, "group_id")));
		if (p.containsKey("name")) {
			if (p.get("name").trim().length() == 0) throw new Fail(406, "Please enter a group name.");
			g.name = p.get("name").trim();
		}
		if (p.containsKey("introduction")) g.introduction = p.get("introduction");
		if (photo != null) g.image = keep(photo);
		return g;
	}

	private Group groupLeave(Member me, Group g) {
		if (!g.members.contains(me.member_id)) throw new Fail(406, "You are not in this group.");
		Channel c = channels.get(g.channel_id);
		if (!g.deleted) notice(me, c, "leave", nameOf(me) + " left the group.");
		g.members.remove(Integer.valueOf(me.member_id));
		c.members.remove(Integer.valueOf(me.member_id));
		if (g.owner == me.member_id && !g.members.isEmpty()) g.owner = g.members.get(0);
		if (g.members.isEmpty()) g.deleted = c.deleted = true;
		return g;
	}

	private Group groupDelete(Member me, Group g) {
		owned(me, g);
		g.deleted = true;
		channels.get(g.channel_id).deleted = true;
		s.invitations.removeIf(i -> i.group_id == g.group_id);
		return g;
	}

	/** Invites members (account ids, comma separated) to a group I am in; answered with 201. */
	private Map<String, Object> groupInvite(Member me, Map<String, String> p) {
		Group g = group(num(p, "group_id"));
		if (!g.members.contains(me.member_id) || g.deleted) throw new Fail(406, "You are not in this group.");
		List<Object> ids = new ArrayList<Object>();
		for (String a : str(p.get("account_id")).split(",")) {
			if (a.trim().length() == 0) continue;
			Member m = memberByAccount(a.trim());
			boolean skip = g.members.contains(m.member_id) || blocked(m, me.member_id);
			for (Invitation i : s.invitations) skip |= i.group_id == g.group_id && i.member == m.member_id;
			for (Block b : blocksOf(m, "group")) skip |= b.target == g.group_id;
			if (skip) continue;
			Invitation i = new Invitation();
			i.id = ++nextId;
			i.group_id = g.group_id;
			i.member = m.member_id;
			i.by = me.member_id;
			s.invitations.add(i);
			ids.add(i.id);
			push(m, o("type", "group_request", "message_id", 0, "message_type", "", "sender_id", me.account_id, "channel_id", g.channel_id,
					"channel_name", g.name, "channel_type", "group", "parent_id", g.group_id, "alert", nameOf(me) + " invited you to " + g.name + "."));
		}
		return o("group_id", g.group_id, "group_request_ids", ids);
	}

	private List<Invitation> invitationsOf(Member me) {
		List<Invitation> list = new ArrayList<Invitation>();
		for (Invitation i : s.invitations) if (i.member == me.member_id) list.add(i);
		return list;
	}

	private List<Object> invitationList(Member me) {
		List<Object> list = new ArrayList<Object>();
		for (Invitation i : invitationsOf(me)) {
			Group g = group(i.group_id);
			String image = groupImage(g);
			list.add(o("group_id", g.group_id, "group_request_id", i.id, "name", g.name, "member_count", g.members.size(),
					"member_names", memberNames(g.members, null), "sender_name", nameOf(member(i.by)), "image_url", image,
					"thumbnail_url", image, "medium_thumbnail_url", image));
		}
		return list;
	}

	/** accept joins the group; deny drops the invitation; block drops it and blocks the group. */
	private Group invitationAnswer(Member me, int id, String how) {
		Invitation inv = null;
		for (Invitation i : invitationsOf(me)) if (i.id == id) inv = i;
		if (inv == null) throw new Fail(406, "No such invitation.");
		s.invitations.remove(inv);
		Group g = group(inv.group_id);
		if (how.equals("accept")) {
			if (g.deleted) throw new Fail(406, "This group has been deleted.");
			g.members.add(me.member_id);
			Channel c = channels.get(g.channel_id);
			c.members.add(me.member_id);
			notice(me, c, "join", nameOf(me) + " joined the group.");
		} else if (how.equals("block")) {
			Block b = new Block();
			b.member = me.member_id;
			b.type = "group";
			b.target = g.group_id;
			s.blocks.add(b);
		}
		return g;
	}

	private Map<String, Object> groupBlock(Member me, Group g) {
		Map<String, Object> target = groupMap(me, g);
		Object channel = target.remove("channel");
		return o("target", target, "type", "group", "channel", channel);
	}

	//==============================================================================================
	// Files and images
	//==============================================================================================

	/** Keeps an upload and answers the address it is served at. */
	String keep(Upload u) {
		String ext = u.type != null && u.type.contains("png") ? ".png" : u.type != null && u.type.contains("gif") ? ".gif" : ".jpg";
		String name = (++nextId) + ext;
		files.put(name, u);
		return base + "/files/" + name;
	}

	private Reply file(String name) {
		int q = name.indexOf('?');
		Upload u = files.get(q < 0 ? name : name.substring(0, q));
		if (u == null) throw new Fail(404, "No such file.");
		return new Reply(200, u.data, u.type == null ? "application/octet-stream" : u.type);
	}

	/** The thumbnail's size: the picture fitted into 200x200, or 200x150 when it can't be read. */
	private static int[] thumbSize(byte[] data) {
		try {
			BufferedImage b = ImageIO.read(new ByteArrayInputStream(data));
			if (b != null) {
				double k = Math.min(1.0, 200.0 / Math.max(b.getWidth(), b.getHeight()));
				return new int[] { Math.max(1, (int) (b.getWidth() * k)), Math.max(1, (int) (b.getHeight() * k)) };
			}
		} catch (Exception e) {
			// not a picture ImageIO knows
		}
		return new int[] { 200, 150 };
	}

	private String img(String name) {
		return base + "/img/" + name + ".png";
	}

	/** Placeholder pictures for seed images: a square whose colour comes from the name. */
	private byte[] image(String name) {
		byte[] b = images.get(name);
		if (b != null) return b;
		try {
			BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
			for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) bi.setRGB(x, y, x < 4 || y < 4 || x > 59 || y > 59 ? 0xFFFFFF : rgb);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", os);
			b = os.toByteArray();
		} catch (Exception e) {
			throw new Fail(404, "No picture: " + e);
		}
		images.put(name, b);
		return b;
	}

	/** The embedded web pages (WEB_HOST): a plain page naming what was asked for. */
	private Reply page(String path, Map<String, String> p) {
		StringBuilder sb = new StringBuilder("<html><head><title>" + path + "</title></head><body><h1>" + path + "</h1><ul>");
		for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().contains("session")) sb.append("<li>").append(e.getKey()).append(" = ").append(e.getValue()).append("</li>");
		return new Reply(200, sb.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	//==============================================================================================
	// Helpers
	//==============================================================================================

	String nameOf(Member m) {
		if (m.profile != null) return m.profile.name;
		Card c = primary(m, false);
		return c != null ? c.name : m.login_id;
	}

	/** Twitter's OAuth, a sign-in service's plain stand-in: each step hands out a new token pair. */
	private Reply oauthToken(String more) {
		// Each step answers a new random token pair without checking the request's OAuth
		// signature, consumer key or verifier. Twitter's OAuth endpoints reject a request that is
		// not properly signed. The access step here also sends only screen_name, where Twitter
		// sends user_id alongside it.
		String body = "oauth_token=" + hex(8) + "&oauth_token_secret=" + hex(8) + more;
		return new Reply(200, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	private Reply json(Object o) {
		return new Reply(200, bytes(o), "application/json; charset=utf-8");
	}

	private byte[] bytes(Object o) {
		return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** One page of a list, by limit and offset. */
	private static List<Object> page(List<Object> all, Map<String, String> p, int defaultLimit) {
		int offset = p.containsKey("offset") ? toInt(p.get("offset")) : 0;
		int limit = p.containsKey("limit") ? toInt(p.get("limit")) : defaultLimit;
		int from = Math.min(Math.max(0, offset), all.size());
		return new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + Math.max(0, limit))));
	}

	private static int toInt(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			throw new Fail(406, "Not a number: " + v);
		}
	}

	private static int num(Map<String, String> p, String key) {
		if (!p.containsKey(key)) throw new Fail(406, key + " is missing.");
		return toInt(p.get(key));
	}

	private static long lng(Map<String, String> p, String key) {
		try {
			return Long.parseLong(p.get(key).trim());
		} catch (Exception e) {
			throw new Fail(406, key + " is not a number.");
		}
	}

	private static double dbl(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(p.get(key).trim());
		} catch (Exception e) {
			throw new Fail(406, key + " is not a number.");
		}
	}

	private static String str(String v) {
		return v == null ? "" : v;
	}

	private static String enc(String v) {
		try {
			return URLEncoder.encode(v, "UTF-8");
		} catch (Exception e) {
			return v;
		}
	}

	private String hex(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String sha256(String v) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
