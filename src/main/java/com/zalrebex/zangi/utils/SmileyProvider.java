/*
 * Supplies emoticon entries, each a pair of a drawable resource and the text code that goes with
 * it. The two arrays are parallel: the icon and the code at the same index form one entry, and
 * getSmiley reads both at that index. getCount reports the length of the icon array, so callers
 * walk positions 0 to getCount() - 1.
 */
package com.zalrebex.zangi.utils;

import android.support.v4.util.Pair;

import com.simusamobi.voip.R;

public class SmileyProvider {
    /**
     * Order matters here. Each icon's position must match its code's position in smileyCodes, so
     * inserting or removing one without the other shifts every later pairing. The ids are boxed
     * Integers so they fit the Pair type directly.
     */
    private Integer[] smileyIcons = {R.drawable.smile_smile, R.drawable.sad_smile, R.drawable.wink2_smile,
            R.drawable.hand_like_smile, R.drawable.cheeky_smile,
            R.drawable.kissing_heart_smile, R.drawable.sun_smile,
            R.drawable.smile_blue_smile, R.drawable.slightly_smile,
            R.drawable.hahaha_smile, R.drawable.hehe_smile,
            R.drawable.happy_smile, R.drawable.happytear_smile,
            R.drawable.wink_smile, R.drawable.wink_blue_smile,
            R.drawable.yum_smile, R.drawable.angree_blue_smile,
            R.drawable.angree_blue_green_smile, R.drawable.cheky_wink_smile,
            R.drawable.cheky_wink_green_smile, R.drawable.smirk_smile,
            R.drawable.blush_smile, R.drawable.shy_smile,
            R.drawable.bigeye_smile, R.drawable.bigeye_pink_smile,
            R.drawable.stareye_smile, R.drawable.inlove_smile,
            R.drawable.bliss_smile, R.drawable.bliss_pink_smile,R.drawable.kiss_smile,R.drawable.angel_smile, R.drawable.girl_smile,
            R.drawable.whistle_smile, R.drawable.cowboy_smile, R.drawable.zorro_smile,
            R.drawable.dracula_smile, R.drawable.clown_smile, R.drawable.ninja_smile,
            R.drawable.ghost_smile, R.drawable.devil_smile, R.drawable.frozen_smile,
            R.drawable.smart_smile, R.drawable.cool_smile, R.drawable.money_smile,
            R.drawable.sleep_smile, R.drawable.evil_smile, R.drawable.laugh_smile,
            R.drawable.clawn_smile, R.drawable.cry_smile,R.drawable.cry_blue_smile,
            R.drawable.worried_smile, R.drawable.sob_smile, R.drawable.underblack_smile,
            R.drawable.surprised_smile, R.drawable.hendtrail_smile, R.drawable.fear_smile,
            R.drawable.boom_smile,R.drawable.boom_violet_smile, R.drawable.hmm_smile,
            R.drawable.grumpy_smile, R.drawable.wondering_smile,
            R.drawable.wondering_violet_smile, R.drawable.intro_smile,
            R.drawable.angree_smile, R.drawable.angre_sik_smile, R.drawable.dull_smile,
            R.drawable.speechless_smile, R.drawable.yawn_smile, R.drawable.sweat_smile,
            R.drawable.cant_talk_smile, R.drawable.dizziness_smile, R.drawable.puke_smile,
            R.drawable.hand_dislike_smile, R.drawable.hand_deal_smile, R.drawable.hand_ok_smile,
            R.drawable.hand_stop_smile, R.drawable.hand_victory_smile, R.drawable.hand_power_smile,
            R.drawable.kiss2_smile, R.drawable.heart_smile, R.drawable.broken_heart_smile,
            R.drawable.monkey_smile,  R.drawable.monkey2_smile, R.drawable.monkey3_smile,
            R.drawable.alien_smile, R.drawable.dog_smile, R.drawable.cat_smile,
            R.drawable.snail_smile, R.drawable.bug_smile, R.drawable.moon_smile,
            R.drawable.rainbow_smile, R.drawable.rain_smile, R.drawable.earth_smile,
            R.drawable.football_smile, R.drawable.basketball_smile,
            R.drawable.ball_smile, R.drawable.together_smile, R.drawable.family_smile,
            R.drawable.hamburger_smile, R.drawable.pizza_smile, R.drawable.fries_smile,
            R.drawable.birthday_cake_smile, R.drawable.donut_smile,
            R.drawable.ice_cream_smile, R.drawable.ice_cream2_smile, R.drawable.cup_smile,
            R.drawable.cola_smile, R.drawable.juice_smile, R.drawable.martini_smile,
            R.drawable.wine_smile, R.drawable.bear_smile, R.drawable.beach_smile,
            R.drawable.cactus_smile, R.drawable.rose_smile, R.drawable.clover_smile,
            R.drawable.plant2_smile, R.drawable.flower_smile, R.drawable.apple_smile,
            R.drawable.pear_smile, R.drawable.cherry_smile, R.drawable.lemon_smile,
            R.drawable.wow_smile, R.drawable.question_smile, R.drawable.stop_smile,
            R.drawable.music_smile, R.drawable.bell_smile, R.drawable.drum_smile,
            R.drawable.guitar_smile, R.drawable.palette_smile, R.drawable.mail_smile,
            R.drawable.card_smile, R.drawable.lamp_smile, R.drawable.car2_smile,
            R.drawable.car_smile, R.drawable.bike_smile, R.drawable.shit_smile};

    /**
     * Codes sit at the same index as their icons. Keep the same order as smileyIcons and at least
     * its length, because getCount counts icons only.
     */
    private String[] smileyCodes = {":)", ":(", "(YUM)","(LIKE)",":P","(GHOST)","(SUNNY)","(SMILE_BLUE)",
            "(SLIGHTLY_SMILE)","(HAHA_SMILE)","|D",";|)","(ROFI)",";)","(WINK_BLUE)","(DP)","(ANGRY_BLUE)",
            "(ANGREE_BLUE_GREEN)",";P","(CHECKY_WINK_GREEN)","(SMIRK)","(BLUSH)",":$", "(WOW)",
            "(BIGEYE_PINK)","(STAREYE)","<3","(KISSED)","(BLISS_PINK)","(KISS)","O)","(GIRL)","(SING)","(COWBOY)",
            "(ZORROZ)","(CLAWN)","(DRACULA)","(NINJA)","(GHOST_WHITE)","(DEVIL)","(COLD)","(NERD)",
            "B|","$)","(ZZZ)","(EVIL)",":D","(CLOWN)",":'(","(CRY_BLUE)",":S","(TOOSAD)",";|(",":O","(CHRP)",
            "(SCREAM)","(BOOM)","(BOOM_VIOLET)",";(","(GRUMPY)","(HMM)","(WONDERING_VIOLET)","(HEADSET)",
            "(ANGRY)","(ANGRY_SIK)","(SAD)",":|","(YAWN)","(SWEAT)",":X","(HYPNOS)","(PUKE)","(DISLIKE)",
            "(HANDSHAKE)","(OK)","(STOP)","(V)",
            "(POWER)","(LIPS)","(HEART)","(BHEART)",
            "(NOSEE)","(NOLISTEN)","(NOTELL)","(GRALIEN)",
            "(DOG)","(CAT)","(SNAIL)","(BUG)",
            "(MOON)", "(RAINBOW)", "(REIN)","(EARTH)",
            "(FOOT_BALL)", "(BASKET_BALL)", "(BALL)","(TOGETHER)",
            "(FAMILY)", "(HAM)", "(PIZZA)", "(FRIES)",
            "(CAKE)", "(DONUT)", "(ICE_CREAM)","(ICE_CR)",
            "(COFFEE)", "(COLA)", "(JUICE)", "(COCKTAIL)",
            "(WINE)", "(BEER)", "(PALMA)", "(CACTUS)",
            "(ROSE)", "(CLOVER)", "(LEAF)", "(FLOWER)",
            "(APPLE)", "(PEAR)", "(CHERRY)", "(LEMON)",
            "(!)", "<?", "(OX)", "(MUSIC)",
            "(BELL)","(DRUM)", "(GUITAR)", "(PALETTE)",
            "(LETER)", "(CARDS)", "(LAMP)", "(CAR)",
            "(VAN)","(BIKE)", "(SHIT)"
    };

    /**
     * Builds a new Pair on each call, for example the first icon with the first code for position
     * 0. A position outside 0 to getCount() - 1 throws ArrayIndexOutOfBoundsException.
     */
    public Pair<Integer, String> getSmiley(int position) {
        Pair<Integer, String> smiley = new Pair<Integer, String>(smileyIcons[position], smileyCodes[position]);
        return smiley;
    }

    /**
     * Counts icons only, so smileyCodes must be at least this long for every position to be
     * readable.
     */
    public int getCount() {
        return smileyIcons.length;
    }

}
