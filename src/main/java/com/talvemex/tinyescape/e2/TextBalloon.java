/*
 * Shows a speech balloon whose text is typed out one glyph at a time from a bitmap font held in
 * the texture atlas. Text arrives as a string, a string array of pages, or a JsonValue from Data
 * looked up by id. Each setter calls reset, fills the page list and starts the first page with
 * setNextText. A tween callback on the shared TweenManager then raises progress by one character
 * per tick. draw measures the whole current page to size the balloon but renders only the first
 * progress characters, and callers move on with setNextText or re-fetch id-based text with update.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;

public class TextBalloon {
	public static enum HOOK_DIRECTION {
		LEFT, RIGHT;
	}
	
	/**
	 * Only read for historyMode when a JSON array is turned into pages.
	 */
	private Main main;
	private Data data;

	private TweenManager tweens;
	
	public float x = 0;
	public float y = 0;
	public boolean enabled = true;

	/**
	 * Scratch vector reused by draw for camera projection, so no Vector3 is allocated per frame.
	 */
	private Vector3 tmp;
	/**
	 * Pages of the current message; index points at the page being shown and is -1 when none has
	 * been started.
	 */
	private Array<String> text;
	private Sprite hook;
	private Sprite solid;
	/**
	 * X scale applied to the hook sprite: 1 for LEFT, which is also the initial value, and -1 for
	 * RIGHT to mirror it.
	 */
	private int hookDirection;
	/**
	 * Number of characters of the current page already revealed; draw renders characters 0 to
	 * progress - 1.
	 */
	private int progress = 0;
	private int index = -1;
	private String currText;
	/**
	 * Ids remembered so update can fetch the text again; reset clears both, so the setters store
	 * them only after calling setText.
	 */
	private String currTextId;
	private String currRandTextId;
	/**
	 * Pending reveal tween, or null when none is scheduled; kept so reset and scheduleNextChar can
	 * kill it before another starts.
	 */
	private Tween setNextCharTimer;

	/**
	 * Glyph sprite per supported character; draw needs every character other than space and '~' to
	 * have an entry here and in offsets.
	 */
	private HashMap<Character, Sprite> sprites;
	/**
	 * Vertical shift subtracted from each glyph's y: 2 moves descenders such as g, j, p, q and y
	 * down, while negative values such as -3 for the quotes raise the glyph.
	 */
	private HashMap<Character, Integer> offsets;
	
	private TweenCallback setNextChar;

	public TextBalloon (Main main, TextureAtlas atlas, Data data, TweenManager tweens) {
		this.main = main;
		this.data = data;
		this.tweens = tweens;
		
		tmp = new Vector3();
		
		text = new Array<String>();
		
		hook = atlas.createSprite("balloon_hook");
		solid = atlas.createSprite("solid");
		hookDirection = 1;
		
		sprites = new HashMap<Character, Sprite> ();
		offsets = new HashMap<Character, Integer> ();
		
		// Runs once per scheduled tween: the timer field is cleared because that tween has
		// finished, progress grows by one, and a new tick is scheduled only while characters
		// remain, so the chain stops by itself at the end of the page.
		setNextChar = new TweenCallback () {
			@Override
			public void onEvent (int type, BaseTween<?> source) {
				setNextCharTimer = null;
				if (progress < currText.length()) progress++;
				if (progress < currText.length()) scheduleNextChar();
			}
		};
		
		// Lowercase letters and digits use regions named after themselves, and uppercase letters
		// use doubled names such as "aa"; every entry also needs an offset because draw reads
		// offsets.get without a default.
		sprites.put('a', atlas.createSprite("a")); offsets.put('a', 0);
		sprites.put('b', atlas.createSprite("b")); offsets.put('b', 0);
		sprites.put('c', atlas.createSprite("c")); offsets.put('c', 0);
		sprites.put('d', atlas.createSprite("d")); offsets.put('d', 0);
		sprites.put('e', atlas.createSprite("e")); offsets.put('e', 0);
		sprites.put('f', atlas.createSprite("f")); offsets.put('f', 0);
		sprites.put('g', atlas.createSprite("g")); offsets.put('g', 2);
		sprites.put('h', atlas.createSprite("h")); offsets.put('h', 0);
		sprites.put('i', atlas.createSprite("i")); offsets.put('i', 0);
		sprites.put('j', atlas.createSprite("j")); offsets.put('j', 2);
		sprites.put('k', atlas.createSprite("k")); offsets.put('k', 0);
		sprites.put('l', atlas.createSprite("l")); offsets.put('l', 0);
		sprites.put('m', atlas.createSprite("m")); offsets.put('m', 0);
		sprites.put('n', atlas.createSprite("n")); offsets.put('n', 0);
		sprites.put('o', atlas.createSprite("o")); offsets.put('o', 0);
		sprites.put('p', atlas.createSprite("p")); offsets.put('p', 2);
		sprites.put('q', atlas.createSprite("q")); offsets.put('q', 2);
		sprites.put('r', atlas.createSprite("r")); offsets.put('r', 0);
		sprites.put('s', atlas.createSprite("s")); offsets.put('s', 0);
		sprites.put('t', atlas.createSprite("t")); offsets.put('t', 0);
		sprites.put('u', atlas.createSprite("u")); offsets.put('u', 0);
		sprites.put('v', atlas.createSprite("v")); offsets.put('v', 0);
		sprites.put('w', atlas.createSprite("w")); offsets.put('w', 0);
		sprites.put('x', atlas.createSprite("x")); offsets.put('x', 0);
		sprites.put('y', atlas.createSprite("y")); offsets.put('y', 2);
		sprites.put('z', atlas.createSprite("z")); offsets.put('z', 0);
		sprites.put('A', atlas.createSprite("aa")); offsets.put('A', 0);
		sprites.put('B', atlas.createSprite("bb")); offsets.put('B', 0);
		sprites.put('C', atlas.createSprite("cc")); offsets.put('C', 0);
		sprites.put('D', atlas.createSprite("dd")); offsets.put('D', 0);
		sprites.put('E', atlas.createSprite("ee")); offsets.put('E', 0);
		sprites.put('F', atlas.createSprite("ff")); offsets.put('F', 0);
		sprites.put('G', atlas.createSprite("gg")); offsets.put('G', 0);
		sprites.put('H', atlas.createSprite("hh")); offsets.put('H', 0);
		sprites.put('I', atlas.createSprite("ii")); offsets.put('I', 0);
		sprites.put('J', atlas.createSprite("jj")); offsets.put('J', 0);
		sprites.put('K', atlas.createSprite("kk")); offsets.put('K', 0);
		sprites.put('L', atlas.createSprite("ll")); offsets.put('L', 0);
		sprites.put('M', atlas.createSprite("mm")); offsets.put('M', 0);
		sprites.put('N', atlas.createSprite("nn")); offsets.put('N', 0);
		sprites.put('O', atlas.createSprite("oo")); offsets.put('O', 0);
		sprites.put('P', atlas.createSprite("pp")); offsets.put('P', 0);
		sprites.put('Q', atlas.createSprite("qq")); offsets.put('Q', 0);
		sprites.put('R', atlas.createSprite("rr")); offsets.put('R', 0);
		sprites.put('S', atlas.createSprite("ss")); offsets.put('S', 0);
		sprites.put('T', atlas.createSprite("tt")); offsets.put('T', 0);
		sprites.put('U', atlas.createSprite("uu")); offsets.put('U', 0);
		sprites.put('V', atlas.createSprite("vv")); offsets.put('V', 0);
		sprites.put('W', atlas.createSprite("ww")); offsets.put('W', 0);
		sprites.put('X', atlas.createSprite("xx")); offsets.put('X', 0);
		sprites.put('Y', atlas.createSprite("yy")); offsets.put('Y', 0);
		sprites.put('Z', atlas.createSprite("zz")); offsets.put('Z', 0);
		sprites.put('0', atlas.createSprite("0")); offsets.put('0', 0);
		sprites.put('1', atlas.createSprite("1")); offsets.put('1', 0);
		sprites.put('2', atlas.createSprite("2")); offsets.put('2', 0);
		sprites.put('3', atlas.createSprite("3")); offsets.put('3', 0);
		sprites.put('4', atlas.createSprite("4")); offsets.put('4', 0);
		sprites.put('5', atlas.createSprite("5")); offsets.put('5', 0);
		sprites.put('6', atlas.createSprite("6")); offsets.put('6', 0);
		sprites.put('7', atlas.createSprite("7")); offsets.put('7', 0);
		sprites.put('8', atlas.createSprite("8")); offsets.put('8', 0);
		sprites.put('9', atlas.createSprite("9")); offsets.put('9', 0);
		sprites.put('!', atlas.createSprite("exclamation")); offsets.put('!', 0);
		sprites.put('?', atlas.createSprite("question")); offsets.put('?', 0);
		sprites.put('\'', atlas.createSprite("singlequote")); offsets.put('\'', -3);
		sprites.put('"', atlas.createSprite("doublequote")); offsets.put('"', -3);
		sprites.put('.', atlas.createSprite("dot")); offsets.put('.', 0);
		sprites.put('#', atlas.createSprite("hash")); offsets.put('#', 0);
		sprites.put('-', atlas.createSprite("dash")); offsets.put('-', -2);
		sprites.put('@', atlas.createSprite("at")); offsets.put('@', 0);
		sprites.put('&', atlas.createSprite("ampersand")); offsets.put('&', 0);
		sprites.put(',', atlas.createSprite("comma")); offsets.put(',', 1);
		sprites.put(';', atlas.createSprite("semicolon")); offsets.put(';', 1);
		sprites.put(':', atlas.createSprite("colon")); offsets.put(':', 0);
		sprites.put('$', atlas.createSprite("dollar")); offsets.put('$', 1);
		sprites.put('(', atlas.createSprite("openbracketleft")); offsets.put('(', 0);
		sprites.put(')', atlas.createSprite("openbracketright")); offsets.put(')', 0);
		sprites.put('+', atlas.createSprite("plus")); offsets.put('+', 0);
		sprites.put('/', atlas.createSprite("slash")); offsets.put('/', 0);
		sprites.put('\\', atlas.createSprite("backslash")); offsets.put('\\', 0);
		sprites.put('%', atlas.createSprite("percent")); offsets.put('%', 0);
		// extra glyphs mapped onto otherwise unused characters
		sprites.put('[',  atlas.createSprite("aaa")); offsets.put('[', -1);
		sprites.put(']',  atlas.createSprite("hhh")); offsets.put(']', -1);
		sprites.put('^',  atlas.createSprite("ooo")); offsets.put('^', -1);

		// Glyphs are tinted black once here, and draw never changes their colour.
		for (Sprite sprite: sprites.values()) sprite.setColor(Color.BLACK);
	}
	
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public void setHookDirection (HOOK_DIRECTION direction) {
		hookDirection = direction == HOOK_DIRECTION.LEFT ? 1 : -1;
	}

	public void setTextFromData(String textId) {
		setText(data.getText(textId));
		// Stored after setText because setText calls reset, which would clear the id.
		currTextId = textId;
	}

	public void setRandomTextFromData(String textId) { 
		setText(data.getRandomText(textId));
		currRandTextId = textId;
	}
	
	public void setText(JsonValue json) {
		// An array becomes a list of pages, except in history mode, where only its last entry is
		// shown as a single page.
		if (json.isArray()) { 
			String[] texts = json.asStringArray();
			if (main.historyMode) setText(texts[texts.length-1]);
			else setText(texts);
		}
		else setText(json.asString());
	}

	public void setText(String text) {
		reset();
		// An empty string adds no page, so index stays -1 and draw shows nothing.
		if (!text.equals("")) this.text.add(text);
		if (this.text.size > 0) setNextText();
	}

	public void setText(String[] text) {
		reset();
		for (String s: text) this.text.add(s);
		if (this.text.size > 0) setNextText();
	}

	/**
	 * Moves to the following page and restarts the reveal from zero, or returns false with nothing
	 * changed when the last page is already shown. For example, with 3 pages, calls made from
	 * index 0 go to 1, then 2, then return false.
	 */
	public boolean setNextText() {
		if (index < text.size-1) {
			progress = 0;

			currText = text.get(++index);
			scheduleNextChar();
			return true;
		} else return false;
	}
	
	/**
	 * Re-resolves the remembered id through Data, with the random id taking precedence, which
	 * restarts at the first page. progress is then forced to 1, so one character shows at once
	 * while the already scheduled reveal continues from there.
	 */
	public void update () {
		if (currRandTextId != null) {
			setRandomTextFromData(currRandTextId); 
			progress = 1;
		}
		else if (currTextId != null) {
			setTextFromData(currTextId); 
			progress = 1;
		}
	}
	
	/**
	 * Stops any pending reveal and empties the pages; currText and progress keep their old values
	 * until setNextText replaces them.
	 */
	public void reset () {
		if (setNextCharTimer != null) {
			setNextCharTimer.kill();
			setNextCharTimer = null;
		}
		
		text.clear();
		index = -1;
		currTextId = null;
		currRandTextId = null;
	}
	
	private void scheduleNextChar () {
		// Killing the old tween first keeps at most one reveal timer alive, so the text never
		// advances by more than one character per delay.
		if (setNextCharTimer != null) setNextCharTimer.kill();
		setNextCharTimer = Tween.call(setNextChar).delay(0.01f).start(tweens);
	}

	public void draw (Renderer renderer) {
		if (!enabled) return;
		
		SpriteBatch batch = renderer.batch;
		OrthographicCamera camera = renderer.sceneCamera;
		
		// Nothing is drawn before a page has been started.
		if (index == -1) return;
		
		String t = text.get(index);
		int length = t.length();
		
		// This first pass measures the whole page rather than the revealed part, so the balloon
		// keeps one size while the text is typed.
		float width = 0;
		float height = 0;
		float lineX = 0;
		float lineY = 0;
		char c;
		for (int i = 0; i < length; i++) {
			c = t.charAt(i);
			
			if (c == ' ') lineX += 2;
			else if (c == '~') {
				lineY += 7;
				lineX = 0;
			}
			else {
				Sprite sprite = sprites.get(c);
				
				lineX += sprite.getWidth() + 1;
				if (lineX > width) width = lineX;
				if (sprite.getHeight() + lineY > height) height = sprite.getHeight() + lineY;
			}
		}
		
		// The balloon is centred on this.x, with the half width cut to a whole unit; in the
		// example halfWidth is 4.
		float halfWidth = (int)(0.5f * width);
		float x = this.x - halfWidth;
		// prevent it from starting off-screen
		tmp.x = this.x - halfWidth;
		tmp.y = y + 3 + height;
		camera.project(tmp);
		// -tmp.x is how many screen pixels the left edge lies past the screen; multiplying by zoom
		// turns that into world units, and the extra 1 leaves a gap.
		if (tmp.x < 0) x += (int)Math.ceil(-tmp.x * camera.zoom) + 1;
		// prevent it from ending off-screen
		tmp.x = x + width + 7;
		tmp.y = y + 3 + height;
		camera.project(tmp);
		if (tmp.x > Gdx.graphics.getWidth()) x -= (int)Math.ceil((tmp.x - Gdx.graphics.getWidth()) * camera.zoom) + 1;
		
		// background and top edge
		solid.setColor(1, 1, 1, 1);
		solid.setSize(width + 7, height + 4);
		solid.setPosition(x, y + 3);
		solid.draw(batch);
		solid.setSize(width + 5, 1);
		solid.setPosition(x + 1, y + height + 7);
		solid.draw(batch);
		
		// bottom edge with shadow
		solid.setColor(0, 0, 0, 0.15f);
		solid.setSize(width + 7, 1);
		solid.setPosition(x, y + 2);
		solid.draw(batch);
		solid.setColor(1, 1, 1, 1);
		solid.setSize(width + 5, 1);
		solid.setPosition(x + 1, y + 2);
		solid.draw(batch);
		solid.setColor(0, 0, 0, 0.15f);
		solid.setSize(width + 5, 1);
		solid.setPosition(x + 1, y + 1);
		solid.draw(batch);
		
		// The hook stays at the anchor this.x rather than the shifted x, so it keeps its place
		// when the body is moved to stay on screen. A copy drawn 1 unit lower at 15% black forms
		// its shadow.
		hook.setColor(1, 1, 1, 1);
		hook.setScale(hookDirection, 1);
		hook.setPosition(this.x, y);
		hook.draw(batch);
		hook.setColor(0, 0, 0, 0.15f);
		hook.setPosition(this.x, y - 1);
		hook.draw(batch);

		// This second pass repeats the same advance rules over the first progress characters. Each
		// glyph sits 4 units in from the left edge, with its bottom at y + height - lineY -
		// offset, so lines stack downward from the top.
		lineY = 0;
		lineX = 0;
		for (int i = 0; i < progress; i++) {
			c = t.charAt(i);
			
			if (c == ' ') lineX += 2;
			else if (c == '~') {
				lineY += 7;
				lineX = 0;
			}
			else {
				Sprite sprite = sprites.get(c);
				int offset = offsets.get(c);
				sprite.setPosition(x + lineX + 4, y + height - lineY - offset);
				sprite.draw(batch);
				lineX += sprite.getWidth() + 1;
			}
		}
	}
}
