/**
 * Computes two sets of screen boxes once and lets the program exchange them as a whole. Each box
 * is four public static ints for position and size plus a long packing the same four numbers.
 * initLayouts places every box relative to one computed before it, starting from the roots rect30
 * and rotatedRoot, which are sized from ScreenSize. toggleOrientation exchanges ScreenSize's width
 * and height and each box with its partner in the other set, then flips rotated. The static
 * initializer runs toggle, initLayouts, toggle, which leaves the rect30 side holding the set built
 * for the screen size given at class initialization.
 */
public final class LayoutRects {

    /**
     * Box 0 is an 87-high band across the top of rotatedRoot. Every box here has the same shape: X
     * and Y are the top-left corner in pixels, W and H the size, and all four are written in one
     * block of initLayouts and exchanged together in toggleOrientation. The two sets trade values
     * on each toggle, so a field holds the number its own formula computed only while rotated is
     * true. After the static initializer, rect0 holds what was computed for rect174.
     */
    public static int rect0X, rect0Y, rect0W, rect0H;
    /**
     * Packed as ((long) x << 48) | ((long) y << 32) | (w << 16) | h. The casts matter because Java
     * masks an int shift distance to five bits: an int x shifted by 48 would move only 16 places,
     * and y shifted by 32 would not move at all. For example, x 3, y 5, w 110 and h 14 pack to 3 *
     * 2^48 + 5 * 2^32 + 110 * 65536 + 14. While all four lie in 0 to 65535, each comes back by
     * shifting right by 48, 32, 16 or 0 and masking with 0xFFFF.
     */
    public static long rect0Packed;
    /**
     * Box 1 is the bottom 17 rows of rotatedRoot, and toggleOrientation pairs it with rect2, a
     * 113-wide strip down the right of rect30. The field numbers follow no order by set or by
     * parent, so partners can only be read from the exchange groups in toggleOrientation.
     */
    public static int rect1X, rect1Y, rect1W, rect1H;
    public static long rect1Packed;
    public static int rect2X, rect2Y, rect2W, rect2H;
    public static long rect2Packed;
    public static int rect3X, rect3Y, rect3W, rect3H;
    public static long rect3Packed;
    public static int rect4X, rect4Y, rect4W, rect4H;
    public static long rect4Packed;
    public static int rect5X, rect5Y, rect5W, rect5H;
    public static long rect5Packed;
    public static int rect6X, rect6Y, rect6W, rect6H;
    public static long rect6Packed;
    public static int rect7X, rect7Y, rect7W, rect7H;
    public static long rect7Packed;
    public static int rect8X, rect8Y, rect8W, rect8H;
    public static long rect8Packed;
    public static int rect9X, rect9Y, rect9W, rect9H;
    public static long rect9Packed;
    public static int rect10X, rect10Y, rect10W, rect10H;
    public static long rect10Packed;
    public static int rect11X, rect11Y, rect11W, rect11H;
    public static long rect11Packed;
    public static int rect12X, rect12Y, rect12W, rect12H;
    public static long rect12Packed;
    public static int rect13X, rect13Y, rect13W, rect13H;
    public static long rect13Packed;
    public static int rect14X, rect14Y, rect14W, rect14H;
    public static long rect14Packed;
    public static int rect15X, rect15Y, rect15W, rect15H;
    public static long rect15Packed;
    public static int rect16X, rect16Y, rect16W, rect16H;
    public static long rect16Packed;
    public static int rect17X, rect17Y, rect17W, rect17H;
    public static long rect17Packed;
    public static int rect18X, rect18Y, rect18W, rect18H;
    public static long rect18Packed;
    public static int rect19X, rect19Y, rect19W, rect19H;
    public static long rect19Packed;
    public static int rect20X, rect20Y, rect20W, rect20H;
    public static long rect20Packed;
    public static int rect21X, rect21Y, rect21W, rect21H;
    public static long rect21Packed;
    public static int rect22X, rect22Y, rect22W, rect22H;
    public static long rect22Packed;
    public static int rect23X, rect23Y, rect23W, rect23H;
    public static long rect23Packed;
    public static int rect24X, rect24Y, rect24W, rect24H;
    public static long rect24Packed;
    public static int rect25X, rect25Y, rect25W, rect25H;
    public static long rect25Packed;
    public static int rect26X, rect26Y, rect26W, rect26H;
    public static long rect26Packed;
    public static int rect27X, rect27Y, rect27W, rect27H;
    public static long rect27Packed;
    public static int rect28X, rect28Y, rect28W, rect28H;
    public static long rect28Packed;
    public static int rect29X, rect29Y, rect29W, rect29H;
    public static long rect29Packed;
    /**
     * Root of the first set, sized from ScreenSize inside initLayouts and traded with rotatedRoot
     * on every toggle. As long as ScreenSize changes only through toggleOrientation, outside those
     * calls rect30 spans exactly the current ScreenSize.width by ScreenSize.height, with X and Y
     * zero.
     */
    public static int rect30X, rect30Y, rect30W, rect30H;
    /**
     * With x and y zero, only the low 32 bits carry data; a 240-wide, 320-high root packs to 240 *
     * 65536 + 320 = 15728960.
     */
    public static long rect30Packed;
    public static int rect31X, rect31Y, rect31W, rect31H;
    public static long rect31Packed;
    public static int rect32X, rect32Y, rect32W, rect32H;
    public static long rect32Packed;
    public static int rect33X, rect33Y, rect33W, rect33H;
    public static long rect33Packed;
    public static int rect34X, rect34Y, rect34W, rect34H;
    public static long rect34Packed;
    public static int rect35X, rect35Y, rect35W, rect35H;
    public static long rect35Packed;
    public static int rect36X, rect36Y, rect36W, rect36H;
    public static long rect36Packed;
    public static int rect37X, rect37Y, rect37W, rect37H;
    public static long rect37Packed;
    public static int rect38X, rect38Y, rect38W, rect38H;
    public static long rect38Packed;
    public static int rect39X, rect39Y, rect39W, rect39H;
    public static long rect39Packed;
    public static int rect40X, rect40Y, rect40W, rect40H;
    public static long rect40Packed;
    public static int rect41X, rect41Y, rect41W, rect41H;
    public static long rect41Packed;
    public static int rect42X, rect42Y, rect42W, rect42H;
    public static long rect42Packed;
    public static int rect43X, rect43Y, rect43W, rect43H;
    public static long rect43Packed;
    public static int rect44X, rect44Y, rect44W, rect44H;
    public static long rect44Packed;
    public static int rect45X, rect45Y, rect45W, rect45H;
    public static long rect45Packed;
    public static int rect46X, rect46Y, rect46W, rect46H;
    public static long rect46Packed;
    public static int rect47X, rect47Y, rect47W, rect47H;
    public static long rect47Packed;
    public static int rect48X, rect48Y, rect48W, rect48H;
    public static long rect48Packed;
    public static int rect49X, rect49Y, rect49W, rect49H;
    public static long rect49Packed;
    /**
     * Root of the second set. If ScreenSize is 240 by 320 when the class loads, this root is 320
     * wide and 240 high after the static initializer, and one toggle makes it 240 by 320 again.
     * Every box of this set is reached from it through a chain of parents.
     */
    public static int rotatedRootX, rotatedRootY, rotatedRootW, rotatedRootH;
    public static long rotatedRootPacked;
    public static int rect51X, rect51Y, rect51W, rect51H;
    public static long rect51Packed;
    public static int rect52X, rect52Y, rect52W, rect52H;
    public static long rect52Packed;
    public static int rect53X, rect53Y, rect53W, rect53H;
    public static long rect53Packed;
    public static int rect54X, rect54Y, rect54W, rect54H;
    public static long rect54Packed;
    public static int rect55X, rect55Y, rect55W, rect55H;
    public static long rect55Packed;
    public static int rect56X, rect56Y, rect56W, rect56H;
    public static long rect56Packed;
    public static int rect57X, rect57Y, rect57W, rect57H;
    public static long rect57Packed;
    public static int rect58X, rect58Y, rect58W, rect58H;
    public static long rect58Packed;
    public static int rect59X, rect59Y, rect59W, rect59H;
    public static long rect59Packed;
    public static int rect60X, rect60Y, rect60W, rect60H;
    public static long rect60Packed;
    public static int rect61X, rect61Y, rect61W, rect61H;
    public static long rect61Packed;
    public static int rect62X, rect62Y, rect62W, rect62H;
    public static long rect62Packed;
    public static int rect63X, rect63Y, rect63W, rect63H;
    public static long rect63Packed;
    public static int rect64X, rect64Y, rect64W, rect64H;
    public static long rect64Packed;
    public static int rect65X, rect65Y, rect65W, rect65H;
    public static long rect65Packed;
    public static int rect66X, rect66Y, rect66W, rect66H;
    public static long rect66Packed;
    public static int rect67X, rect67Y, rect67W, rect67H;
    public static long rect67Packed;
    public static int rect68X, rect68Y, rect68W, rect68H;
    public static long rect68Packed;
    public static int rect69X, rect69Y, rect69W, rect69H;
    public static long rect69Packed;
    public static int rect70X, rect70Y, rect70W, rect70H;
    public static long rect70Packed;
    public static int rect71X, rect71Y, rect71W, rect71H;
    public static long rect71Packed;
    public static int rect72X, rect72Y, rect72W, rect72H;
    public static long rect72Packed;
    public static int rect73X, rect73Y, rect73W, rect73H;
    public static long rect73Packed;
    public static int rect74X, rect74Y, rect74W, rect74H;
    public static long rect74Packed;
    public static int rect75X, rect75Y, rect75W, rect75H;
    public static long rect75Packed;
    public static int rect76X, rect76Y, rect76W, rect76H;
    public static long rect76Packed;
    public static int rect77X, rect77Y, rect77W, rect77H;
    public static long rect77Packed;
    public static int rect78X, rect78Y, rect78W, rect78H;
    public static long rect78Packed;
    public static int rect79X, rect79Y, rect79W, rect79H;
    public static long rect79Packed;
    public static int rect80X, rect80Y, rect80W, rect80H;
    public static long rect80Packed;
    public static int rect81X, rect81Y, rect81W, rect81H;
    public static long rect81Packed;
    public static int rect82X, rect82Y, rect82W, rect82H;
    public static long rect82Packed;
    public static int rect83X, rect83Y, rect83W, rect83H;
    public static long rect83Packed;
    public static int rect84X, rect84Y, rect84W, rect84H;
    public static long rect84Packed;
    public static int rect85X, rect85Y, rect85W, rect85H;
    public static long rect85Packed;
    public static int rect86X, rect86Y, rect86W, rect86H;
    public static long rect86Packed;
    public static int rect87X, rect87Y, rect87W, rect87H;
    public static long rect87Packed;
    public static int rect88X, rect88Y, rect88W, rect88H;
    public static long rect88Packed;
    public static int rect89X, rect89Y, rect89W, rect89H;
    public static long rect89Packed;
    public static int rect90X, rect90Y, rect90W, rect90H;
    public static long rect90Packed;
    public static int rect91X, rect91Y, rect91W, rect91H;
    public static long rect91Packed;
    public static int rect92X, rect92Y, rect92W, rect92H;
    public static long rect92Packed;
    public static int rect93X, rect93Y, rect93W, rect93H;
    public static long rect93Packed;
    public static int rect94X, rect94Y, rect94W, rect94H;
    public static long rect94Packed;
    public static int rect95X, rect95Y, rect95W, rect95H;
    public static long rect95Packed;
    public static int rect96X, rect96Y, rect96W, rect96H;
    public static long rect96Packed;
    public static int rect97X, rect97Y, rect97W, rect97H;
    public static long rect97Packed;
    public static int rect98X, rect98Y, rect98W, rect98H;
    public static long rect98Packed;
    public static int rect99X, rect99Y, rect99W, rect99H;
    public static long rect99Packed;
    public static int rect100X, rect100Y, rect100W, rect100H;
    public static long rect100Packed;
    public static int rect101X, rect101Y, rect101W, rect101H;
    public static long rect101Packed;
    public static int rect102X, rect102Y, rect102W, rect102H;
    public static long rect102Packed;
    public static int rect103X, rect103Y, rect103W, rect103H;
    public static long rect103Packed;
    public static int rect104X, rect104Y, rect104W, rect104H;
    public static long rect104Packed;
    public static int rect105X, rect105Y, rect105W, rect105H;
    public static long rect105Packed;
    public static int rect106X, rect106Y, rect106W, rect106H;
    public static long rect106Packed;
    public static int rect107X, rect107Y, rect107W, rect107H;
    public static long rect107Packed;
    public static int rect108X, rect108Y, rect108W, rect108H;
    public static long rect108Packed;
    public static int rect109X, rect109Y, rect109W, rect109H;
    public static long rect109Packed;
    public static int rect110X, rect110Y, rect110W, rect110H;
    public static long rect110Packed;
    public static int rect111X, rect111Y, rect111W, rect111H;
    public static long rect111Packed;
    public static int rect112X, rect112Y, rect112W, rect112H;
    public static long rect112Packed;
    public static int rect113X, rect113Y, rect113W, rect113H;
    public static long rect113Packed;
    public static int rect114X, rect114Y, rect114W, rect114H;
    public static long rect114Packed;
    public static int rect115X, rect115Y, rect115W, rect115H;
    public static long rect115Packed;
    public static int rect116X, rect116Y, rect116W, rect116H;
    public static long rect116Packed;
    public static int rect117X, rect117Y, rect117W, rect117H;
    public static long rect117Packed;
    public static int rect118X, rect118Y, rect118W, rect118H;
    public static long rect118Packed;
    public static int rect119X, rect119Y, rect119W, rect119H;
    public static long rect119Packed;
    public static int rect120X, rect120Y, rect120W, rect120H;
    public static long rect120Packed;
    public static int rect121X, rect121Y, rect121W, rect121H;
    public static long rect121Packed;
    public static int rect122X, rect122Y, rect122W, rect122H;
    public static long rect122Packed;
    public static int rect123X, rect123Y, rect123W, rect123H;
    public static long rect123Packed;
    public static int rect124X, rect124Y, rect124W, rect124H;
    public static long rect124Packed;
    public static int rect125X, rect125Y, rect125W, rect125H;
    public static long rect125Packed;
    public static int rect126X, rect126Y, rect126W, rect126H;
    public static long rect126Packed;
    public static int rect127X, rect127Y, rect127W, rect127H;
    public static long rect127Packed;
    public static int rect128X, rect128Y, rect128W, rect128H;
    public static long rect128Packed;
    public static int rect129X, rect129Y, rect129W, rect129H;
    public static long rect129Packed;
    public static int rect130X, rect130Y, rect130W, rect130H;
    public static long rect130Packed;
    public static int rect131X, rect131Y, rect131W, rect131H;
    public static long rect131Packed;
    public static int rect132X, rect132Y, rect132W, rect132H;
    public static long rect132Packed;
    public static int rect133X, rect133Y, rect133W, rect133H;
    public static long rect133Packed;
    public static int rect134X, rect134Y, rect134W, rect134H;
    public static long rect134Packed;
    public static int rect135X, rect135Y, rect135W, rect135H;
    public static long rect135Packed;
    public static int rect136X, rect136Y, rect136W, rect136H;
    public static long rect136Packed;
    public static int rect137X, rect137Y, rect137W, rect137H;
    public static long rect137Packed;
    public static int rect138X, rect138Y, rect138W, rect138H;
    public static long rect138Packed;
    public static int rect139X, rect139Y, rect139W, rect139H;
    public static long rect139Packed;
    public static int rect140X, rect140Y, rect140W, rect140H;
    public static long rect140Packed;
    public static int rect141X, rect141Y, rect141W, rect141H;
    public static long rect141Packed;
    public static int rect142X, rect142Y, rect142W, rect142H;
    public static long rect142Packed;
    public static int rect143X, rect143Y, rect143W, rect143H;
    public static long rect143Packed;
    public static int rect144X, rect144Y, rect144W, rect144H;
    public static long rect144Packed;
    public static int rect145X, rect145Y, rect145W, rect145H;
    public static long rect145Packed;
    public static int rect146X, rect146Y, rect146W, rect146H;
    public static long rect146Packed;
    public static int rect147X, rect147Y, rect147W, rect147H;
    public static long rect147Packed;
    public static int rect148X, rect148Y, rect148W, rect148H;
    public static long rect148Packed;
    public static int rect149X, rect149Y, rect149W, rect149H;
    public static long rect149Packed;
    public static int rect150X, rect150Y, rect150W, rect150H;
    public static long rect150Packed;
    public static int rect151X, rect151Y, rect151W, rect151H;
    public static long rect151Packed;
    public static int rect152X, rect152Y, rect152W, rect152H;
    public static long rect152Packed;
    public static int rect153X, rect153Y, rect153W, rect153H;
    public static long rect153Packed;
    public static int rect154X, rect154Y, rect154W, rect154H;
    public static long rect154Packed;
    public static int rect155X, rect155Y, rect155W, rect155H;
    public static long rect155Packed;
    public static int rect156X, rect156Y, rect156W, rect156H;
    public static long rect156Packed;
    public static int rect157X, rect157Y, rect157W, rect157H;
    public static long rect157Packed;
    public static int rect158X, rect158Y, rect158W, rect158H;
    public static long rect158Packed;
    public static int rect159X, rect159Y, rect159W, rect159H;
    public static long rect159Packed;
    public static int rect160X, rect160Y, rect160W, rect160H;
    public static long rect160Packed;
    public static int rect161X, rect161Y, rect161W, rect161H;
    public static long rect161Packed;
    public static int rect162X, rect162Y, rect162W, rect162H;
    public static long rect162Packed;
    public static int rect163X, rect163Y, rect163W, rect163H;
    public static long rect163Packed;
    public static int rect164X, rect164Y, rect164W, rect164H;
    public static long rect164Packed;
    public static int rect165X, rect165Y, rect165W, rect165H;
    public static long rect165Packed;
    public static int rect166X, rect166Y, rect166W, rect166H;
    public static long rect166Packed;
    public static int rect167X, rect167Y, rect167W, rect167H;
    public static long rect167Packed;
    public static int rect168X, rect168Y, rect168W, rect168H;
    public static long rect168Packed;
    public static int rect169X, rect169Y, rect169W, rect169H;
    public static long rect169Packed;
    public static int rect170X, rect170Y, rect170W, rect170H;
    public static long rect170Packed;
    public static int rect171X, rect171Y, rect171W, rect171H;
    public static long rect171Packed;
    public static int rect172X, rect172Y, rect172W, rect172H;
    public static long rect172Packed;
    public static int rect173X, rect173Y, rect173W, rect173H;
    public static long rect173Packed;
    public static int rect174X, rect174Y, rect174W, rect174H;
    public static long rect174Packed;
    public static int rect175X, rect175Y, rect175W, rect175H;
    public static long rect175Packed;
    public static int rect176X, rect176Y, rect176W, rect176H;
    public static long rect176Packed;
    public static int rect177X, rect177Y, rect177W, rect177H;
    public static long rect177Packed;
    public static int rect178X, rect178Y, rect178W, rect178H;
    public static long rect178Packed;
    public static int rect179X, rect179Y, rect179W, rect179H;
    public static long rect179Packed;
    public static int rect180X, rect180Y, rect180W, rect180H;
    public static long rect180Packed;
    public static int rect181X, rect181Y, rect181W, rect181H;
    public static long rect181Packed;
    public static int rect182X, rect182Y, rect182W, rect182H;
    public static long rect182Packed;
    public static int rect183X, rect183Y, rect183W, rect183H;
    public static long rect183Packed;
    public static int rect184X, rect184Y, rect184W, rect184H;
    public static long rect184Packed;
    public static int rect185X, rect185Y, rect185W, rect185H;
    public static long rect185Packed;
    public static int rect186X, rect186Y, rect186W, rect186H;
    public static long rect186Packed;
    public static int rect187X, rect187Y, rect187W, rect187H;
    public static long rect187Packed;
    public static int rect188X, rect188Y, rect188W, rect188H;
    public static long rect188Packed;
    public static int rect189X, rect189Y, rect189W, rect189H;
    public static long rect189Packed;
    public static int rect190X, rect190Y, rect190W, rect190H;
    public static long rect190Packed;
    public static int rect191X, rect191Y, rect191W, rect191H;
    public static long rect191Packed;
    /**
     * False after class initialization and after every even number of toggleOrientation calls;
     * true after every odd number. Within this class only toggleOrientation and the static
     * initializer write it.
     */
    public static boolean rotated;

    // Each packed value holds x, y, width and height in 16-bit slots (x highest).
    private static final void initLayouts() {
        // The width and height of the rotated set are ScreenSize.height and ScreenSize.width. Both sizes
        // are read once, before any box is placed, and nothing in this class recomputes the boxes
        // later.
        int rotatedWidth = ScreenSize.height;
        int rotatedHeight = ScreenSize.width;
        // width and height size only rect30, so every first-set box reaches the screen only
        // through rect30. When the static initializer calls this method, ScreenSize has just been
        // exchanged. With a 240-wide, 320-high screen at load, width here is 320 and height 240,
        // while rotatedWidth is 240 and rotatedHeight 320. The worked numbers below use rect30 at
        // 320 by 240 for the first set and rotatedRoot at 240 by 320 for the second.
        int width = ScreenSize.width;
        int height = ScreenSize.height;
        {
            // Root box at the origin. Math.max(0, width - 0 - 0) is the same inset form the child
            // boxes use, with every margin zero, and it turns a negative width into 0. At 320 by
            // 240 the packed value is 320 * 65536 + 240.
            rect30X = 0;
            rect30W = Math.max(0, width - 0 - 0);
            rect30Y = 0;
            rect30H = Math.max(0, height - 0 - 0);
            rect30Packed = ((long) rect30X << 48) | ((long) rect30Y << 32) | (rect30W << 16) | rect30H;
        }
        {
            // Right-anchored form: the parent's right edge, minus the right margin (0), minus the
            // box's own width. At 320 wide that gives 320 - 113 = 207, a 113-wide strip over the
            // full height. Its partner rect1 is the bottom 17 rows of rotatedRoot, so after the
            // static initializer rect2 holds that bottom strip, and it holds this right-hand strip
            // only while rotated is true.
            rect2X = rect30X + rect30W - 0 - 113;
            rect2W = 113;
            rect2Y = rect30Y + 0;
            rect2H = Math.max(0, rect30H - 0 - 0);
            rect2Packed = ((long) rect2X << 48) | ((long) rect2Y << 32) | (rect2W << 16) | rect2H;
        }
        {
            // Fixed 4-pixel margin from rect30's left edge and a fixed 120 by 154 size, so only
            // the Y position follows the screen. Partner rect114 uses a 5-pixel margin and a fixed
            // bottom margin instead.
            rect6X = rect30X + 4;
            rect6W = 120;
            // (rect30H - 154) is the vertical space left over, and * 70 / 86 places the box at
            // that fraction of it. At rect30H 240 the leftover is exactly 86, so rect6Y is 70 and
            // 16 rows stay free below. Multiplying before dividing means the result is truncated
            // only once. On a screen shorter than 154 the product is negative and Java truncates
            // toward zero, so at height 150 the offset is -280 / 86 = -3. rect15 uses the same
            // formula and sits at the same height.
            rect6Y = rect30Y + (rect30H - 154) * 70 / 86;
            rect6H = 154;
            rect6Packed = ((long) rect6X << 48) | ((long) rect6Y << 32) | (rect6W << 16) | rect6H;
        }
        {
            // (rect6W - 7) is always 113 here, so the product divided by 113 is exactly 152, and
            // the marker sits at rect6X + 152. With rect6X at 4 that is X 156, 32 columns past
            // rect6's right edge: a fraction above one places a child outside its parent. Y is
            // fixed at 140 below rect6's top, giving 210.
            rect29X = rect6X + (rect6W - 7) * 152 / 113;
            rect29W = 7;
            rect29Y = rect6Y + 140;
            rect29H = 4;
            rect29Packed = ((long) rect29X << 48) | ((long) rect29Y << 32) | (rect29W << 16) | rect29H;
        }
        {
            // Bottom-anchored form: the parent's bottom, minus the margin (0), minus the box's own
            // height. rect6 is fixed at 120 by 154, so this is always the bottom 22 rows of rect6
            // at full width; with rect6 at (4, 70) it lands at (4, 202).
            rect81X = rect6X + rect6W - 0 - 120;
            rect81W = 120;
            rect81Y = rect6Y + rect6H - 0 - 22;
            rect81H = 22;
            rect81Packed = ((long) rect81X << 48) | ((long) rect81Y << 32) | (rect81W << 16) | rect81H;
        }
        {
            // Inset form: the start moves in by the first margin and the size loses both margins.
            // The size is clamped at 0, so a parent smaller than its margins yields an empty box
            // rather than a negative size. Here margins of 7 left, 3 top, 7 right and 5 bottom
            // turn rect81's 120 by 22 into 106 by 14 at (11, 205).
            rect27X = rect81X + 7;
            rect27W = Math.max(0, rect81W - 7 - 7);
            rect27Y = rect81Y + 3;
            rect27H = Math.max(0, rect81H - 3 - 5);
            rect27Packed = ((long) rect27X << 48) | ((long) rect27Y << 32) | (rect27W << 16) | rect27H;
        }
        {
            // Subtracting negative margins widens the box instead of shrinking it. It gains one
            // column on each side, two rows above and one below, giving 122 by 25 at (3, 200)
            // around rect81's 120 by 22 at (4, 202).
            rect164X = rect81X - 1;
            rect164W = Math.max(0, rect81W - -1 - -1);
            rect164Y = rect81Y - 2;
            rect164H = Math.max(0, rect81H - -2 - -1);
            rect164Packed = ((long) rect164X << 48) | ((long) rect164Y << 32) | (rect164W << 16) | rect164H;
        }
        {
            // Same column as rect29, X 156 when rect6X is 4. Y is rect6's bottom minus a 4-row
            // margin minus the 4-row height, so with rect6Y at 70 it is 216, starting 6 rows below
            // rect29.
            rect120X = rect6X + (rect6W - 7) * 152 / 113;
            rect120W = 7;
            rect120Y = rect6Y + rect6H - 4 - 4;
            rect120H = 4;
            rect120Packed = ((long) rect120X << 48) | ((long) rect120Y << 32) | (rect120W << 16) | rect120H;
        }
        {
            // Right-hand twin of rect6, 4 pixels in from rect30's right edge. At 320 wide X is 320
            // - 4 - 120 = 196, and the same 70 / 86 rule gives Y 70.
            rect15X = rect30X + rect30W - 4 - 120;
            rect15W = 120;
            rect15Y = rect30Y + (rect30H - 154) * 70 / 86;
            rect15H = 154;
            rect15Packed = ((long) rect15X << 48) | ((long) rect15Y << 32) | (rect15W << 16) | rect15H;
        }
        {
            // Height is what remains of rect30H after 1 row above and 225 below. At 240 that is
            // 14; any height under 226 clamps it to 0. X is 3 in from the right edge, 207 at 320
            // wide.
            rect24X = rect30X + rect30W - 3 - 110;
            rect24W = 110;
            rect24Y = rect30Y + 1;
            rect24H = Math.max(0, rect30H - 1 - 225);
            rect24Packed = ((long) rect24X << 48) | ((long) rect24Y << 32) | (rect24W << 16) | rect24H;
        }
        {
            // An 11-wide, 187-high column 10 pixels from the right edge, X 299 at 320 wide. At
            // height 240 the leftover 53 equals the divisor, so Y is 27. rect45, rect126 and
            // rect160 use the same Y rule, so all four columns start on the same row.
            rect31X = rect30X + rect30W - 10 - 11;
            rect31W = 11;
            rect31Y = rect30Y + (rect30H - 187) * 27 / 53;
            rect31H = 187;
            rect31Packed = ((long) rect31X << 48) | ((long) rect31Y << 32) | (rect31W << 16) | rect31H;
        }
        {
            // Full-width band 88 rows high. At height 240 the leftover of 152 matches the divisor,
            // so Y is 67. rect55, rect168 and the boxes derived from them hang off this band.
            rect32X = rect30X + 0;
            rect32W = Math.max(0, rect30W - 0 - 0);
            rect32Y = rect30Y + (rect30H - 88) * 67 / 152;
            rect32H = 88;
            rect32Packed = ((long) rect32X << 48) | ((long) rect32Y << 32) | (rect32W << 16) | rect32H;
        }
        {
            // * 100 / 200 is half the leftover width, which centres the 120-wide box: at 320 wide
            // X is 100. The Y term is the bottom-anchored form with a negative margin: rect32's
            // bottom plus 62 minus 56 starts the box 6 rows below rect32, at 161 when rect32Y is
            // 67.
            rect55X = rect32X + (rect32W - 120) * 100 / 200;
            rect55W = 120;
            rect55Y = rect32Y + rect32H - -62 - 56;
            rect55H = 56;
            rect55Packed = ((long) rect55X << 48) | ((long) rect55Y << 32) | (rect55W << 16) | rect55H;
        }
        {
            // 117 / 234 is also one half, and 234 is exactly the leftover at 320 wide, so X is
            // 117. The fixed 86 by 88 box fills rect32's fixed 88-row height.
            rect168X = rect32X + (rect32W - 86) * 117 / 234;
            rect168W = 86;
            rect168Y = rect32Y + 0;
            rect168H = 88;
            rect168Packed = ((long) rect168X << 48) | ((long) rect168Y << 32) | (rect168W << 16) | rect168H;
        }
        {
            // rect168 grown by one row upward only: Y 66 and height 89, with the same X, width and
            // bottom row.
            rect33X = rect168X + 0;
            rect33W = Math.max(0, rect168W - 0 - 0);
            rect33Y = rect168Y - 1;
            rect33H = Math.max(0, rect168H - -1 - 0);
            rect33Packed = ((long) rect33X << 48) | ((long) rect33Y << 32) | (rect33W << 16) | rect33H;
        }
        {
            // Insets of 18 on each side, 8 above and 22 below. Inside the fixed 86 by 88 rect168
            // this is always 50 by 58, here at (135, 75).
            rect96X = rect168X + 18;
            rect96W = Math.max(0, rect168W - 18 - 18);
            rect96Y = rect168Y + 8;
            rect96H = Math.max(0, rect168H - 8 - 22);
            rect96Packed = ((long) rect96X << 48) | ((long) rect96Y << 32) | (rect96W << 16) | rect96H;
        }
        {
            // Evaluated left to right: (50 - 72) * -11 = 242, and 242 / -22 = -11. The 72-wide box
            // therefore starts 11 columns left of rect96 and, being 22 wider, overhangs each side
            // by 11, giving X 124. Y is rect96's bottom plus 15 minus 14, one row below it, at
            // 134.
            rect190X = rect96X + (rect96W - 72) * -11 / -22;
            rect190W = 72;
            rect190Y = rect96Y + rect96H - -15 - 14;
            rect190H = 14;
            rect190Packed = ((long) rect190X << 48) | ((long) rect190Y << 32) | (rect190W << 16) | rect190H;
        }
        {
            // The - -4 - 4 cancels, leaving X at rect168's right edge, 203 here, so this 4-wide
            // strip touches rect168 on the right. (88 - 88) >> 1 is 0 because both boxes are 88
            // high. The shift halves the leftover rounding toward negative infinity, whereas / 2
            // would round toward zero.
            rect181X = rect168X + rect168W - -4 - 4;
            rect181W = 4;
            rect181Y = rect168Y + ((rect168H - 88) >> 1);
            rect181H = 88;
            rect181Packed = ((long) rect181X << 48) | ((long) rect181Y << 32) | (rect181W << 16) | rect181H;
        }
        {
            // Fixed 96 by 187 column 80 pixels from the left, with Y 27 from the shared rule.
            // rect126 further down is an equal 96 by 187 column placed 10 pixels in from the right
            // edge.
            rect45X = rect30X + 80;
            rect45W = 96;
            rect45Y = rect30Y + (rect30H - 187) * 27 / 53;
            rect45H = 187;
            rect45Packed = ((long) rect45X << 48) | ((long) rect45Y << 32) | (rect45W << 16) | rect45H;
        }
        {
            // Top 31 rows of rect45 at full width. rect46 below copies it grown by one row above
            // and one below (Y 26, height 33), and rect79, rect170 and rect161 sit inside it.
            rect171X = rect45X + 0;
            rect171W = Math.max(0, rect45W - 0 - 0);
            rect171Y = rect45Y + 0;
            rect171H = 31;
            rect171Packed = ((long) rect171X << 48) | ((long) rect171Y << 32) | (rect171W << 16) | rect171H;
        }
        {
            rect46X = rect171X + 0;
            rect46W = Math.max(0, rect171W - 0 - 0);
            rect46Y = rect171Y - 1;
            rect46H = Math.max(0, rect171H - -1 - -1);
            rect46Packed = ((long) rect46X << 48) | ((long) rect46Y << 32) | (rect46W << 16) | rect46H;
        }
        {
            // Insets 8, 5, 7, 16 give an 81 by 10 row at (88, 32). rect170 below uses 5, 14, 7, 7
            // for an 84 by 10 row at (85, 41), starting 9 rows below this one. Both sizes are
            // fixed because rect45 is fixed at 96 by 187.
            rect79X = rect171X + 8;
            rect79W = Math.max(0, rect171W - 8 - 7);
            rect79Y = rect171Y + 5;
            rect79H = Math.max(0, rect171H - 5 - 16);
            rect79Packed = ((long) rect79X << 48) | ((long) rect79Y << 32) | (rect79W << 16) | rect79H;
        }
        {
            rect170X = rect171X + 5;
            rect170W = Math.max(0, rect171W - 5 - 7);
            rect170Y = rect171Y + 14;
            rect170H = Math.max(0, rect171H - 14 - 7);
            rect170Packed = ((long) rect170X << 48) | ((long) rect170Y << 32) | (rect170W << 16) | rect170H;
        }
        {
            // A right margin of 63 leaves the left 21 columns of rect170 at (85, 41). rect170 is
            // always 84 wide here, so this width never reaches the clamp.
            rect161X = rect170X + 0;
            rect161W = Math.max(0, rect170W - 0 - 63);
            rect161Y = rect170Y + 0;
            rect161H = Math.max(0, rect170H - 0 - 0);
            rect161Packed = ((long) rect161X << 48) | ((long) rect161Y << 32) | (rect161W << 16) | rect161H;
        }
        {
            // The screen minus 64 on each side, 6 above and 18 below: 192 by 216 at (64, 6) at 320
            // by 240. It clamps to 0 on a screen under 128 wide or 24 high. Partner rect59 uses
            // 24-pixel side margins.
            rect47X = rect30X + 64;
            rect47W = Math.max(0, rect30W - 64 - 64);
            rect47Y = rect30Y + 6;
            rect47H = Math.max(0, rect30H - 6 - 18);
            rect47Packed = ((long) rect47X << 48) | ((long) rect47Y << 32) | (rect47W << 16) | rect47H;
        }
        {
            // Fixed 80 by 111 box at (0, 8). rect90 further down starts at Y 119, exactly where
            // this box ends, so the two stack without a gap.
            rect77X = rect30X + 0;
            rect77W = 80;
            rect77Y = rect30Y + 8;
            rect77H = 111;
            rect77Packed = ((long) rect77X << 48) | ((long) rect77Y << 32) | (rect77W << 16) | rect77H;
        }
        {
            // Height is 111 - 14 - 86 = 11, giving 68 by 11 at (6, 22). rect111 inside it moves 5
            // columns in, one row up, and loses 2 rows at the bottom: 58 by 10 at (11, 21).
            rect53X = rect77X + 6;
            rect53W = Math.max(0, rect77W - 6 - 6);
            rect53Y = rect77Y + 14;
            rect53H = Math.max(0, rect77H - 14 - 86);
            rect53Packed = ((long) rect53X << 48) | ((long) rect53Y << 32) | (rect53W << 16) | rect53H;
        }
        {
            rect111X = rect53X + 5;
            rect111W = Math.max(0, rect53W - 5 - 5);
            rect111Y = rect53Y - 1;
            rect111H = Math.max(0, rect53H - -1 - 2);
            rect111Packed = ((long) rect111X << 48) | ((long) rect111Y << 32) | (rect111W << 16) | rect111H;
        }
        {
            // A 68 by 14 row at (6, 10), starting 12 rows above rect53.
            rect67X = rect77X + 6;
            rect67W = Math.max(0, rect77W - 6 - 6);
            rect67Y = rect77Y + 2;
            rect67H = Math.max(0, rect77H - 2 - 95);
            rect67Packed = ((long) rect67X << 48) | ((long) rect67Y << 32) | (rect67W << 16) | rect67H;
        }
        {
            // Insets 9, 89, 10, 4 leave a 61 by 18 box at (9, 97) near the bottom of rect77.
            // rect77's size is fixed, so these numbers never change relative to it.
            rect68X = rect77X + 9;
            rect68W = Math.max(0, rect77W - 9 - 10);
            rect68Y = rect77Y + 89;
            rect68H = Math.max(0, rect77H - 89 - 4);
            rect68Packed = ((long) rect68X << 48) | ((long) rect68Y << 32) | (rect68W << 16) | rect68H;
        }
        {
            // Left part of rect68 after a 45-pixel right margin: always 16 by 18, here at (9, 97).
            // rect40, rect61 and rect188 are derived from it.
            rect23X = rect68X + 0;
            rect23W = Math.max(0, rect68W - 0 - 45);
            rect23Y = rect68Y + 0;
            rect23H = Math.max(0, rect68H - 0 - 0);
            rect23Packed = ((long) rect23X << 48) | ((long) rect23Y << 32) | (rect23W << 16) | rect23H;
        }
        {
            // X is rect23X - 9, which equals rect30X, and Y is rect23Y - 97, which equals rect30Y.
            // The sizes are 16 + 9 - 25 and 18 + 97 - 115, both 0. Because rect23 is always 16 by
            // 18, as computed this box is always 0 by 0 at rect30's corner. toggleOrientation
            // trades it with rect169, which is 9 by 40 at (62, 35) with rotatedRoot at 240 by 320.
            rect40X = rect23X - 9;
            rect40W = Math.max(0, rect23W - -9 - 25);
            rect40Y = rect23Y - 97;
            rect40H = Math.max(0, rect23H - -97 - 115);
            rect40Packed = ((long) rect40X << 48) | ((long) rect40Y << 32) | (rect40W << 16) | rect40H;
        }
        {
            // rect61 is rect23 less 1 column on the left, 4 on the right and 8 rows on top: 11 by
            // 10 at (10, 105). rect188 below keeps rect23's corner and drops 3 columns and 9 rows:
            // 13 by 9 at (9, 97).
            rect61X = rect23X + 1;
            rect61W = Math.max(0, rect23W - 1 - 4);
            rect61Y = rect23Y + 8;
            rect61H = Math.max(0, rect23H - 8 - 0);
            rect61Packed = ((long) rect61X << 48) | ((long) rect61Y << 32) | (rect61W << 16) | rect61H;
        }
        {
            rect188X = rect23X + 0;
            rect188W = Math.max(0, rect23W - 0 - 3);
            rect188Y = rect23Y + 0;
            rect188H = Math.max(0, rect23H - 0 - 9);
            rect188Packed = ((long) rect188X << 48) | ((long) rect188Y << 32) | (rect188W << 16) | rect188H;
        }
        {
            // Insets 15, 30, 15, 23 inside rect77 give 50 by 58 at (15, 38).
            rect153X = rect77X + 15;
            rect153W = Math.max(0, rect77W - 15 - 15);
            rect153Y = rect77Y + 30;
            rect153H = Math.max(0, rect77H - 30 - 23);
            rect153Packed = ((long) rect153X << 48) | ((long) rect153Y << 32) | (rect153W << 16) | rect153H;
        }
        {
            rect90X = rect30X + 0;
            rect90W = 80;
            rect90Y = rect30Y + 119;
            rect90H = 111;
            rect90Packed = ((long) rect90X << 48) | ((long) rect90Y << 32) | (rect90W << 16) | rect90H;
        }
        {
            // Insets 20, 14, 18, 28 give 42 by 69 at (20, 133). rect122 below is a fixed 14 by 14
            // square at its top-left corner.
            rect133X = rect90X + 20;
            rect133W = Math.max(0, rect90W - 20 - 18);
            rect133Y = rect90Y + 14;
            rect133H = Math.max(0, rect90H - 14 - 28);
            rect133Packed = ((long) rect133X << 48) | ((long) rect133Y << 32) | (rect133W << 16) | rect133H;
        }
        {
            rect122X = rect133X + 0;
            rect122W = 14;
            rect122Y = rect133Y + 0;
            rect122H = 14;
            rect122Packed = ((long) rect122X << 48) | ((long) rect122Y << 32) | (rect122W << 16) | rect122H;
        }
        {
            // (42 - 68) * -14 = 364, and 364 / -26 = -14, so the 68-wide box starts 14 columns
            // left of rect133, at X 6. Y is rect133's bottom plus 16 minus 14, two rows below it:
            // 204.
            rect128X = rect133X + (rect133W - 68) * -14 / -26;
            rect128W = 68;
            rect128Y = rect133Y + rect133H - -16 - 14;
            rect128H = 14;
            rect128Packed = ((long) rect128X << 48) | ((long) rect128Y << 32) | (rect128W << 16) | rect128H;
        }
        {
            // Margins of 69 left, 70 right, 3 top and 109 bottom: at 320 by 240 this is 181 by 128
            // at (69, 3). Its size is the only input that varies for rect85, rect94 and their
            // children below.
            rect92X = rect30X + 69;
            rect92W = Math.max(0, rect30W - 69 - 70);
            rect92Y = rect30Y + 3;
            rect92H = Math.max(0, rect30H - 3 - 109);
            rect92Packed = ((long) rect92X << 48) | ((long) rect92Y << 32) | (rect92W << 16) | rect92H;
        }
        {
            // Insets 3, 25, 3, 26 inside rect92 give 175 by 77 at (72, 28). rect105 and the two
            // markers rect8 and rect22 hang off it.
            rect17X = rect92X + 3;
            rect17W = Math.max(0, rect92W - 3 - 3);
            rect17Y = rect92Y + 25;
            rect17H = Math.max(0, rect92H - 25 - 26);
            rect17Packed = ((long) rect17X << 48) | ((long) rect17Y << 32) | (rect17W << 16) | rect17H;
        }
        {
            // 84 / 168 is one half, and 168 is rect17W - 7 at 320 wide, so this 7 by 4 marker sits
            // at X 156, the same column as rect9, rect26 and rect163. Y is rect17Y - 6, which is
            // 22. rect22 below uses the same X and starts 2 rows under rect17's bottom, at 107.
            rect8X = rect17X + (rect17W - 7) * 84 / 168;
            rect8W = 7;
            rect8Y = rect17Y - 6;
            rect8H = 4;
            rect8Packed = ((long) rect8X << 48) | ((long) rect8Y << 32) | (rect8W << 16) | rect8H;
        }
        {
            rect22X = rect17X + (rect17W - 7) * 84 / 168;
            rect22W = 7;
            rect22Y = rect17Y + rect17H - -6 - 4;
            rect22H = 4;
            rect22Packed = ((long) rect22X << 48) | ((long) rect22Y << 32) | (rect22W << 16) | rect22H;
        }
        {
            // Top 11 rows of rect17 at full width: 175 by 11 at (72, 28). rect66, rect89 and
            // rect127 take fixed side margins from it, so each clamps to 0 width once this row is
            // narrower than its two margins added together.
            rect105X = rect17X + 0;
            rect105W = Math.max(0, rect17W - 0 - 0);
            rect105Y = rect17Y + 0;
            rect105H = 11;
            rect105Packed = ((long) rect105X << 48) | ((long) rect105Y << 32) | (rect105W << 16) | rect105H;
        }
        {
            // X is rect105's right edge plus 10 minus 20, which centres this 20-wide box on that
            // edge: 237 for a right edge at 247. For Y, (11 - 14) * -1 = 3 and 3 / -3 = -1, so the
            // box starts one row above the row. rect142 further down does the same on the left
            // edge, at X 62.
            rect13X = rect105X + rect105W - -10 - 20;
            rect13W = 20;
            rect13Y = rect105Y + (rect105H - 14) * -1 / -3;
            rect13H = 14;
            rect13Packed = ((long) rect13X << 48) | ((long) rect13Y << 32) | (rect13W << 16) | rect13H;
        }
        {
            // 138 columns in from the left and 9 from the right: 28 by 10 at (210, 28), one row
            // shorter than rect105.
            rect66X = rect105X + 138;
            rect66W = Math.max(0, rect105W - 138 - 9);
            rect66Y = rect105Y + 0;
            rect66H = Math.max(0, rect105H - 0 - 1);
            rect66Packed = ((long) rect66X << 48) | ((long) rect66Y << 32) | (rect66W << 16) | rect66H;
        }
        {
            // 117 columns in from the left and 38 from the right, then grown 2 rows up and 1 down:
            // 20 by 14 at (189, 26).
            rect89X = rect105X + 117;
            rect89W = Math.max(0, rect105W - 117 - 38);
            rect89Y = rect105Y - 2;
            rect89H = Math.max(0, rect105H - -2 - -1);
            rect89Packed = ((long) rect89X << 48) | ((long) rect89Y << 32) | (rect89W << 16) | rect89H;
        }
        {
            // 21 columns in from the left and 59 from the right: 95 by 10 at (93, 28).
            rect127X = rect105X + 21;
            rect127W = Math.max(0, rect105W - 21 - 59);
            rect127Y = rect105Y + 0;
            rect127H = Math.max(0, rect105H - 0 - 1);
            rect127Packed = ((long) rect127X << 48) | ((long) rect127Y << 32) | (rect127W << 16) | rect127H;
        }
        {
            // rect105 grown by one row downward, 175 by 12. rect110 inside it keeps only 175 - 7 -
            // 159 = 9 columns at (79, 29), and it clamps to 0 once rect135 is narrower than 166.
            rect135X = rect105X + 0;
            rect135W = Math.max(0, rect105W - 0 - 0);
            rect135Y = rect105Y + 0;
            rect135H = Math.max(0, rect105H - 0 - -1);
            rect135Packed = ((long) rect135X << 48) | ((long) rect135Y << 32) | (rect135W << 16) | rect135H;
        }
        {
            rect110X = rect135X + 7;
            rect110W = Math.max(0, rect135W - 7 - 159);
            rect110Y = rect135Y + 1;
            rect110H = Math.max(0, rect135H - 1 - 1);
            rect110Packed = ((long) rect110X << 48) | ((long) rect110Y << 32) | (rect110W << 16) | rect110H;
        }
        {
            rect142X = rect105X - 10;
            rect142W = 20;
            rect142Y = rect105Y + (rect105H - 14) * -1 / -3;
            rect142H = 14;
            rect142Packed = ((long) rect142X << 48) | ((long) rect142Y << 32) | (rect142W << 16) | rect142H;
        }
        {
            // ((rect92W - 181) >> 1) centres a 181-wide box. At 320 wide rect92W is also 181, so X
            // equals rect92X, which is 69. Y is rect92's bottom plus 93 minus 93, so the box
            // starts exactly at rect92's bottom, row 131, touching it.
            rect85X = rect92X + ((rect92W - 181) >> 1);
            rect85W = 181;
            rect85Y = rect92Y + rect92H - -93 - 93;
            rect85H = 93;
            rect85Packed = ((long) rect85X << 48) | ((long) rect85Y << 32) | (rect85W << 16) | rect85H;
        }
        {
            // Insets 50, 20, 47, 63 inside rect85 give 84 by 10 at (119, 151). rect145 below keeps
            // the left 21 columns of it.
            rect18X = rect85X + 50;
            rect18W = Math.max(0, rect85W - 50 - 47);
            rect18Y = rect85Y + 20;
            rect18H = Math.max(0, rect85H - 20 - 63);
            rect18Packed = ((long) rect18X << 48) | ((long) rect18Y << 32) | (rect18W << 16) | rect18H;
        }
        {
            rect145X = rect18X + 0;
            rect145W = Math.max(0, rect18W - 0 - 63);
            rect145Y = rect18Y + 0;
            rect145H = Math.max(0, rect18H - 0 - 0);
            rect145Packed = ((long) rect145X << 48) | ((long) rect145Y << 32) | (rect145W << 16) | rect145H;
        }
        {
            // Three rows across rect85 with nearly the same side insets. This one is 150 by 50 at
            // (85, 163), rect73 is 150 by 70 at (85, 139), and rect107, with one more column off
            // the right, is 149 by 28 at (85, 135).
            rect52X = rect85X + 16;
            rect52W = Math.max(0, rect85W - 16 - 15);
            rect52Y = rect85Y + 32;
            rect52H = Math.max(0, rect85H - 32 - 11);
            rect52Packed = ((long) rect52X << 48) | ((long) rect52Y << 32) | (rect52W << 16) | rect52H;
        }
        {
            rect73X = rect85X + 16;
            rect73W = Math.max(0, rect85W - 16 - 15);
            rect73Y = rect85Y + 8;
            rect73H = Math.max(0, rect85H - 8 - 15);
            rect73Packed = ((long) rect73X << 48) | ((long) rect73Y << 32) | (rect73W << 16) | rect73H;
        }
        {
            // The box sits 8 columns left of rect73, so the 5-wide box ends 3 columns before it
            // (82 against 85). For Y, 70 - 7 = 63 matches the divisor, so the offset is 34 and Y
            // is 173. rect117 mirrors it on the right at rect73's right edge plus 7 minus 5, X
            // 237, leaving a 2-column gap.
            rect11X = rect73X - 8;
            rect11W = 5;
            rect11Y = rect73Y + (rect73H - 7) * 34 / 63;
            rect11H = 7;
            rect11Packed = ((long) rect11X << 48) | ((long) rect11Y << 32) | (rect11W << 16) | rect11H;
        }
        {
            rect117X = rect73X + rect73W - -7 - 5;
            rect117W = 5;
            rect117Y = rect73Y + (rect73H - 7) * 34 / 63;
            rect117H = 7;
            rect117Packed = ((long) rect117X << 48) | ((long) rect117Y << 32) | (rect117W << 16) | rect117H;
        }
        {
            rect107X = rect85X + 16;
            rect107W = Math.max(0, rect85W - 16 - 16);
            rect107Y = rect85Y + 4;
            rect107H = Math.max(0, rect85H - 4 - 61);
            rect107Packed = ((long) rect107X << 48) | ((long) rect107Y << 32) | (rect107W << 16) | rect107H;
        }
        {
            // (181 - 221) * -20 = 800, and 800 / -40 = -20, so the 221-wide box starts 20 columns
            // left of rect92, at 49, and at this width overhangs both sides by 20. It is fixed at
            // 126 rows high from rect92's top.
            rect94X = rect92X + (rect92W - 221) * -20 / -40;
            rect94W = 221;
            rect94Y = rect92Y + 0;
            rect94H = 126;
            rect94Packed = ((long) rect94X << 48) | ((long) rect94Y << 32) | (rect94W << 16) | rect94H;
        }
        {
            // Top-left 56 by 63 of rect94, after 165 columns and 63 rows are taken off. rect165
            // below covers the same area grown 1 column left, 2 rows up, 1 column right and 1 row
            // down: 58 by 66 at (48, 1).
            rect63X = rect94X + 0;
            rect63W = Math.max(0, rect94W - 0 - 165);
            rect63Y = rect94Y + 0;
            rect63H = Math.max(0, rect94H - 0 - 63);
            rect63Packed = ((long) rect63X << 48) | ((long) rect63Y << 32) | (rect63W << 16) | rect63H;
        }
        {
            rect165X = rect94X - 1;
            rect165W = Math.max(0, rect94W - -1 - 164);
            rect165Y = rect94Y - 2;
            rect165H = Math.max(0, rect94H - -2 - 62);
            rect165Packed = ((long) rect165X << 48) | ((long) rect165Y << 32) | (rect165W << 16) | rect165H;
        }
        {
            // Two 14-row strips inset 12 on each side of rect92, both 157 wide. This one starts 5
            // rows above rect92's bottom (Y 112), and rect191 starts 3 rows below its top (Y 6).
            rect189X = rect92X + 12;
            rect189W = Math.max(0, rect92W - 12 - 12);
            rect189Y = rect92Y + rect92H - 5 - 14;
            rect189H = 14;
            rect189Packed = ((long) rect189X << 48) | ((long) rect189Y << 32) | (rect189W << 16) | rect189H;
        }
        {
            rect191X = rect92X + 12;
            rect191W = Math.max(0, rect92W - 12 - 12);
            rect191Y = rect92Y + 3;
            rect191H = 14;
            rect191Packed = ((long) rect191X << 48) | ((long) rect191Y << 32) | (rect191W << 16) | rect191H;
        }
        {
            // A 198 by 197 box 26 columns in from the right and 21 rows up from the bottom: (96,
            // 22) at 320 by 240. rect74 is its inner area after insets of 3, 2, 3, 3: 192 by 192
            // at (99, 24).
            rect97X = rect30X + rect30W - 26 - 198;
            rect97W = 198;
            rect97Y = rect30Y + rect30H - 21 - 197;
            rect97H = 197;
            rect97Packed = ((long) rect97X << 48) | ((long) rect97Y << 32) | (rect97W << 16) | rect97H;
        }
        {
            rect74X = rect97X + 3;
            rect74W = Math.max(0, rect97W - 3 - 3);
            rect74Y = rect97Y + 2;
            rect74H = Math.max(0, rect97H - 2 - 3);
            rect74Packed = ((long) rect74X << 48) | ((long) rect74Y << 32) | (rect74W << 16) | rect74H;
        }
        {
            // 71 / 139 of the leftover width. At 320 wide the leftover is 139, so X is 71. rect115
            // applies 69 / 139 to the same width and lands at 69, two columns to the left.
            rect108X = rect30X + (rect30W - 181) * 71 / 139;
            rect108W = 181;
            rect108Y = rect30Y + 3;
            rect108H = 153;
            rect108Packed = ((long) rect108X << 48) | ((long) rect108Y << 32) | (rect108W << 16) | rect108H;
        }
        {
            // Bottom-anchored 70-row strip ending 10 rows above rect108's bottom, with side insets
            // of 21 and 25: 135 by 70 at (92, 76). rect172 below is its top 10 rows.
            rect123X = rect108X + 21;
            rect123W = Math.max(0, rect108W - 21 - 25);
            rect123Y = rect108Y + rect108H - 10 - 70;
            rect123H = 70;
            rect123Packed = ((long) rect123X << 48) | ((long) rect123Y << 32) | (rect123W << 16) | rect123H;
        }
        {
            rect172X = rect123X + 0;
            rect172W = Math.max(0, rect123W - 0 - 0);
            rect172Y = rect123Y + 0;
            rect172H = 10;
            rect172Packed = ((long) rect172X << 48) | ((long) rect172Y << 32) | (rect172W << 16) | rect172H;
        }
        {
            // Pieces of the 10-row band rect172. rect19 drops 12 columns on the left and 18 on the
            // right, leaving 105 wide at 104. rect149 keeps the left 9 columns, starting one row
            // down. rect179 keeps the right 17 columns, from X 210.
            rect19X = rect172X + 12;
            rect19W = Math.max(0, rect172W - 12 - 18);
            rect19Y = rect172Y + 0;
            rect19H = Math.max(0, rect172H - 0 - 0);
            rect19Packed = ((long) rect19X << 48) | ((long) rect19Y << 32) | (rect19W << 16) | rect19H;
        }
        {
            rect149X = rect172X + 0;
            rect149W = Math.max(0, rect172W - 0 - 126);
            rect149Y = rect172Y + 1;
            rect149H = Math.max(0, rect172H - 1 - 0);
            rect149Packed = ((long) rect149X << 48) | ((long) rect149Y << 32) | (rect149W << 16) | rect149H;
        }
        {
            rect179X = rect172X + 118;
            rect179W = Math.max(0, rect172W - 118 - 0);
            rect179Y = rect172Y + 0;
            rect179H = Math.max(0, rect172H - 0 - 0);
            rect179Packed = ((long) rect179X << 48) | ((long) rect179Y << 32) | (rect179W << 16) | rect179H;
        }
        {
            // Fixed 50 by 58 box, 11 columns in and 10 rows down from rect108's corner: (82, 13).
            rect166X = rect108X + 11;
            rect166W = 50;
            rect166Y = rect108Y + 10;
            rect166H = 58;
            rect166Packed = ((long) rect166X << 48) | ((long) rect166Y << 32) | (rect166W << 16) | rect166H;
        }
        {
            // The width scales with rect166W. 104 * rect166W / 50 multiplies first, so at 50 it is
            // exactly 104. X is rect166's right edge plus 110 minus that width, 82 + 50 + 110 -
            // 104 = 138, so the box ends 110 columns past rect166. rect143 below does the same
            // with 103, starting at 139 and ending at the same column, 242.
            rect141X = rect166X + rect166W - -110 - 104 * rect166W / 50;
            rect141W = 104 * rect166W / 50;
            rect141Y = rect166Y - 4;
            rect141H = 34;
            rect141Packed = ((long) rect141X << 48) | ((long) rect141Y << 32) | (rect141W << 16) | rect141H;
        }
        {
            rect143X = rect166X + rect166W - -110 - 103 * rect166W / 50;
            rect143W = 103 * rect166W / 50;
            // rect166's bottom plus 1 minus 20 gives 52, so this box overlaps rect166's last 19
            // rows and extends one row below it.
            rect143Y = rect166Y + rect166H - -1 - 20;
            rect143H = 20;
            rect143Packed = ((long) rect143X << 48) | ((long) rect143Y << 32) | (rect143W << 16) | rect143H;
        }
        {
            // A 181 by 196 box. At height 240 the leftover 44 equals the divisor, so Y is 14; X is
            // 69 from the 69 / 139 rule.
            rect115X = rect30X + (rect30W - 181) * 69 / 139;
            rect115W = 181;
            rect115Y = rect30Y + (rect30H - 196) * 14 / 44;
            rect115H = 196;
            rect115Packed = ((long) rect115X << 48) | ((long) rect115Y << 32) | (rect115W << 16) | rect115H;
        }
        {
            // Insets 14, 12, 11, 14 give 156 by 170 at (83, 26).
            rect162X = rect115X + 14;
            rect162W = Math.max(0, rect115W - 14 - 11);
            rect162Y = rect115Y + 12;
            rect162H = Math.max(0, rect115H - 12 - 14);
            rect162Packed = ((long) rect162X << 48) | ((long) rect162Y << 32) | (rect162W << 16) | rect162H;
        }
        {
            // 156 - 7 = 149 equals the divisor, so X is 83 + 73 = 156, the same column as rect8. Y
            // is 2 rows below rect162's bottom, 198. rect57 below takes Y 21 and ends just above
            // rect162's top row.
            rect9X = rect162X + (rect162W - 7) * 73 / 149;
            rect9W = 7;
            rect9Y = rect162Y + rect162H - -6 - 4;
            rect9H = 4;
            rect9Packed = ((long) rect9X << 48) | ((long) rect9Y << 32) | (rect9W << 16) | rect9H;
        }
        {
            rect57X = rect162X + (rect162W - 7) * 73 / 149;
            rect57W = 7;
            rect57Y = rect162Y - 5;
            rect57H = 4;
            rect57Packed = ((long) rect57X << 48) | ((long) rect57Y << 32) | (rect57W << 16) | rect57H;
        }
        {
            // A 96 by 187 column 10 columns in from the right, X 214 at 320 wide, with the same Y
            // rule as rect45. rect31 covers its right 11 columns (299 to 310), while rect160
            // covers the left 11 columns of rect45 (80 to 91).
            rect126X = rect30X + rect30W - 10 - 96;
            rect126W = 96;
            rect126Y = rect30Y + (rect30H - 187) * 27 / 53;
            rect126H = 187;
            rect126Packed = ((long) rect126X << 48) | ((long) rect126Y << 32) | (rect126W << 16) | rect126H;
        }
        {
            // Same column as rect24 (X 207, 110 wide), but starting 223 rows down with 3 rows left
            // below. At height 240 both boxes are 14 high, rect24 at the top and this one at the
            // bottom. Below 226 rows this one clamps to 0, as rect24 does.
            rect132X = rect30X + rect30W - 3 - 110;
            rect132W = 110;
            rect132Y = rect30Y + 223;
            rect132H = Math.max(0, rect30H - 223 - 3);
            rect132Packed = ((long) rect132X << 48) | ((long) rect132Y << 32) | (rect132W << 16) | rect132H;
        }
        {
            // Rightmost 10 columns of rect30 over the full height, X 310 at 320 wide.
            rect138X = rect30X + rect30W - 0 - 10;
            rect138W = 10;
            rect138Y = rect30Y + 0;
            rect138H = Math.max(0, rect30H - 0 - 0);
            rect138Packed = ((long) rect138X << 48) | ((long) rect138Y << 32) | (rect138W << 16) | rect138H;
        }
        {
            rect160X = rect30X + 80;
            rect160W = 11;
            rect160Y = rect30Y + (rect30H - 187) * 27 / 53;
            rect160H = 187;
            rect160Packed = ((long) rect160X << 48) | ((long) rect160Y << 32) | (rect160W << 16) | rect160H;
        }
        {
            // Full-width band 70 rows high, starting 15 rows down. Partner rect0 is the top 87
            // rows of rotatedRoot.
            rect174X = rect30X + 0;
            rect174W = Math.max(0, rect30W - 0 - 0);
            rect174Y = rect30Y + 15;
            rect174H = 70;
            rect174Packed = ((long) rect174X << 48) | ((long) rect174Y << 32) | (rect174W << 16) | rect174H;
        }
        {
            // A 228 by 75 box. At 320 by 240 both leftovers, 92 and 165, match their divisors,
            // giving X 46 and Y 15. The boxes from here through rect163 are all placed from it.
            rect178X = rect30X + (rect30W - 228) * 46 / 92;
            rect178W = 228;
            rect178Y = rect30Y + (rect30H - 75) * 15 / 165;
            rect178H = 75;
            rect178Packed = ((long) rect178X << 48) | ((long) rect178Y << 32) | (rect178W << 16) | rect178H;
        }
        {
            // The leftover 219 equals the divisor, so 198 / 219 puts the 9 by 11 box at X 46 + 198
            // = 244. Y is rect178's bottom plus 10 minus 11, so the box overlaps rect178's last
            // row and hangs 10 rows below it: 89. rect83 further down uses 21 / 219 for X 67 at
            // the same Y.
            rect14X = rect178X + (rect178W - 9) * 198 / 219;
            rect14W = 9;
            rect14Y = rect178Y + rect178H - -10 - 11;
            rect14H = 11;
            rect14Packed = ((long) rect14X << 48) | ((long) rect14Y << 32) | (rect14W << 16) | rect14H;
        }
        {
            // 110 / 221, with a leftover of 221, gives X 156. Y is rect178's bottom minus a 4-row
            // margin minus the 4-row height: 82. rect163 later uses the same X, 3 rows below
            // rect178's top.
            rect26X = rect178X + (rect178W - 7) * 110 / 221;
            rect26W = 7;
            rect26Y = rect178Y + rect178H - 4 - 4;
            rect26H = 4;
            rect26Packed = ((long) rect26X << 48) | ((long) rect26Y << 32) | (rect26W << 16) | rect26H;
        }
        {
            // (228 - 56) * -16 = -2752, and -2752 / 172 = -16, so the box starts 16 columns left
            // of rect178, at 30. rect84 below uses 188 / 172 and reaches X 234, its right edge 16
            // columns past rect178's. Both start 11 rows below rect178's bottom, at Y 101.
            rect44X = rect178X + (rect178W - 56) * -16 / 172;
            rect44W = 56;
            rect44Y = rect178Y + rect178H - -74 - 63;
            rect44H = 63;
            rect44Packed = ((long) rect44X << 48) | ((long) rect44Y << 32) | (rect44W << 16) | rect44H;
        }
        {
            // (56 - 80) * -12 = 288, and 288 / -24 = -12, so the 80-wide box overhangs rect44 by
            // 12 on each side, at X 18. Y is rect44's bottom plus 27 minus 28, overlapping its
            // last row: 163. rect10 is the same box under rect84, at X 222.
            rect37X = rect44X + (rect44W - 80) * -12 / -24;
            rect37W = 80;
            rect37Y = rect44Y + rect44H - -27 - 28;
            rect37H = 28;
            rect37Packed = ((long) rect37X << 48) | ((long) rect37Y << 32) | (rect37W << 16) | rect37H;
        }
        {
            rect83X = rect178X + (rect178W - 9) * 21 / 219;
            rect83W = 9;
            rect83Y = rect178Y + rect178H - -10 - 11;
            rect83H = 11;
            rect83Packed = ((long) rect83X << 48) | ((long) rect83Y << 32) | (rect83W << 16) | rect83H;
        }
        {
            rect84X = rect178X + (rect178W - 56) * 188 / 172;
            rect84W = 56;
            rect84Y = rect178Y + rect178H - -74 - 63;
            rect84H = 63;
            rect84Packed = ((long) rect84X << 48) | ((long) rect84Y << 32) | (rect84W << 16) | rect84H;
        }
        {
            rect10X = rect84X + (rect84W - 80) * -12 / -24;
            rect10W = 80;
            rect10Y = rect84Y + rect84H - -27 - 28;
            rect10H = 28;
            rect10Packed = ((long) rect10X << 48) | ((long) rect10Y << 32) | (rect10W << 16) | rect10H;
        }
        {
            // Insets 17, 8, 17, 11 inside rect178 give 194 by 56 at (63, 23).
            rect87X = rect178X + 17;
            rect87W = Math.max(0, rect178W - 17 - 17);
            rect87Y = rect178Y + 8;
            rect87H = Math.max(0, rect178H - 8 - 11);
            rect87Packed = ((long) rect87X << 48) | ((long) rect87Y << 32) | (rect87W << 16) | rect87H;
        }
        {
            rect163X = rect178X + (rect178W - 7) * 110 / 221;
            rect163W = 7;
            rect163Y = rect178Y + 3;
            rect163H = 4;
            rect163Packed = ((long) rect163X << 48) | ((long) rect163Y << 32) | (rect163W << 16) | rect163H;
        }
        {
            // A 45 by 8 box at (137, 120). At 320 by 240 the leftovers 275 and 232 equal the
            // divisors, so the offsets are exactly the numerators.
            rect182X = rect30X + (rect30W - 45) * 137 / 275;
            rect182W = 45;
            rect182Y = rect30Y + (rect30H - 8) * 120 / 232;
            rect182H = 8;
            rect182Packed = ((long) rect182X << 48) | ((long) rect182Y << 32) | (rect182W << 16) | rect182H;
        }
        {
            // (45 - 174) * -64 = 8256, and 8256 / -129 = -64, so this 174-wide box starts 64
            // columns left of rect182, at 73. Y is 15 rows above rect182, at 105, so its 14 rows
            // end one row before rect182 starts.
            rect42X = rect182X + (rect182W - 174) * -64 / -129;
            rect42W = 174;
            rect42Y = rect182Y - 15;
            rect42H = 14;
            rect42Packed = ((long) rect42X << 48) | ((long) rect42Y << 32) | (rect42W << 16) | rect42H;
        }
        // Layouts for the rotated screen, with width and height exchanged.
        {
            // Root of the rotated set, with its width taken from ScreenSize.height. Swapping with
            // rect30 on each toggle keeps this root describing the orientation not currently in
            // use.
            rotatedRootX = 0;
            // At 240 by 320 this root is 240 wide and 320 high. After the static initializer's
            // last exchange these numbers sit in rect30, and this field holds the 320 by 240 root
            // of the other set.
            rotatedRootW = Math.max(0, rotatedWidth - 0 - 0);
            rotatedRootY = 0;
            rotatedRootH = Math.max(0, rotatedHeight - 0 - 0);
            rotatedRootPacked = ((long) rotatedRootX << 48) | ((long) rotatedRootY << 32) | (rotatedRootW << 16) | rotatedRootH;
        }
        {
            // Top 87 rows across the full width of rotatedRoot: 240 by 87 at the origin.
            rect0X = rotatedRootX + 0;
            rect0W = Math.max(0, rotatedRootW - 0 - 0);
            rect0Y = rotatedRootY + 0;
            rect0H = 87;
            rect0Packed = ((long) rect0X << 48) | ((long) rect0Y << 32) | (rect0W << 16) | rect0H;
        }
        {
            // Bottom-anchored 17-row strip, Y = 320 - 0 - 17 = 303. After the static initializer,
            // rect2 holds this strip.
            rect1X = rotatedRootX + 0;
            rect1W = Math.max(0, rotatedRootW - 0 - 0);
            rect1Y = rotatedRootY + rotatedRootH - 0 - 17;
            rect1H = 17;
            rect1Packed = ((long) rect1X << 48) | ((long) rect1Y << 32) | (rect1W << 16) | rect1H;
        }
        {
            // Full-width 88-row band like rect32, placed at 102 / 232 of the leftover. At height
            // 320 the leftover is 232, so Y is 102.
            rect41X = rotatedRootX + 0;
            rect41W = Math.max(0, rotatedRootW - 0 - 0);
            rect41Y = rotatedRootY + (rotatedRootH - 88) * 102 / 232;
            rect41H = 88;
            rect41Packed = ((long) rect41X << 48) | ((long) rect41Y << 32) | (rect41W << 16) | rect41H;
        }
        {
            // 60 / 120 is one half, and 120 is the leftover at 240 wide, so the 120 by 56 box is
            // at X 60. It starts 6 rows below rect41, at Y 196.
            rect69X = rect41X + (rect41W - 120) * 60 / 120;
            rect69W = 120;
            rect69Y = rect41Y + rect41H - -62 - 56;
            rect69H = 56;
            rect69Packed = ((long) rect69X << 48) | ((long) rect69Y << 32) | (rect69W << 16) | rect69H;
        }
        {
            // 77 / 154 is one half again, with a leftover of 154, giving X 77. rect34, rect104 and
            // rect155 then repeat the offsets used for rect33, rect96 and rect190.
            rect131X = rect41X + (rect41W - 86) * 77 / 154;
            rect131W = 86;
            rect131Y = rect41Y + 0;
            rect131H = 88;
            rect131Packed = ((long) rect131X << 48) | ((long) rect131Y << 32) | (rect131W << 16) | rect131H;
        }
        {
            rect34X = rect131X + 0;
            rect34W = Math.max(0, rect131W - 0 - 0);
            rect34Y = rect131Y - 1;
            rect34H = Math.max(0, rect131H - -1 - 0);
            rect34Packed = ((long) rect34X << 48) | ((long) rect34Y << 32) | (rect34W << 16) | rect34H;
        }
        {
            rect104X = rect131X + 18;
            rect104W = Math.max(0, rect131W - 18 - 18);
            rect104Y = rect131Y + 8;
            rect104H = Math.max(0, rect131H - 8 - 22);
            rect104Packed = ((long) rect104X << 48) | ((long) rect104Y << 32) | (rect104W << 16) | rect104H;
        }
        {
            // With rect104 at 50 wide, (50 - 72) * -11 / -22 is -11, so X is 95 - 11 = 84. Y is
            // one row below rect104's bottom, 169.
            rect155X = rect104X + (rect104W - 72) * -11 / -22;
            rect155W = 72;
            rect155Y = rect104Y + rect104H - -15 - 14;
            rect155H = 14;
            rect155Packed = ((long) rect155X << 48) | ((long) rect155Y << 32) | (rect155W << 16) | rect155H;
        }
        {
            // As with rect181, the - -2 - 2 cancels, so this strip starts at rect131's right edge,
            // 163; it is 2 columns wide where rect181 is 4.
            rect116X = rect131X + rect131W - -2 - 2;
            rect116W = 2;
            rect116Y = rect131Y + ((rect131H - 88) >> 1);
            rect116H = 88;
            rect116Packed = ((long) rect116X << 48) | ((long) rect116Y << 32) | (rect116W << 16) | rect116H;
        }
        {
            // A 116 by 98 box 3 pixels in from the right and the top: (121, 3). rect91, rect60 and
            // rect129 sit inside it.
            rect48X = rotatedRootX + rotatedRootW - 3 - 116;
            rect48W = 116;
            rect48Y = rotatedRootY + 3;
            rect48H = 98;
            rect48Packed = ((long) rect48X << 48) | ((long) rect48Y << 32) | (rect48W << 16) | rect48H;
        }
        {
            // Insets 24, 25, 22, 31 give 70 by 42 at (145, 28). rect60 is a 14 by 14 square at its
            // corner.
            rect91X = rect48X + 24;
            rect91W = Math.max(0, rect48W - 24 - 22);
            rect91Y = rect48Y + 25;
            rect91H = Math.max(0, rect48H - 25 - 31);
            rect91Packed = ((long) rect91X << 48) | ((long) rect91Y << 32) | (rect91W << 16) | rect91H;
        }
        {
            rect60X = rect91X + 0;
            rect60W = 14;
            rect60Y = rect91Y + 0;
            rect60H = 14;
            rect60Packed = ((long) rect60X << 48) | ((long) rect60Y << 32) | (rect60W << 16) | rect60H;
        }
        {
            // (rect91W - 68) * 0 >> 1 is 0 for any width, so X always equals rect91X. Y is
            // rect91's bottom plus 12 minus 14, starting two rows above that bottom: 68.
            rect129X = rect91X + ((rect91W - 68) * 0 >> 1);
            rect129W = 68;
            rect129Y = rect91Y + rect91H - -12 - 14;
            rect129H = 14;
            rect129Packed = ((long) rect129X << 48) | ((long) rect129Y << 32) | (rect129W << 16) | rect129H;
        }
        {
            // The screen inset 24 on each side, 6 on top and 18 at the bottom: 192 by 296 at (24,
            // 6). Partner rect47 uses 64-pixel sides.
            rect59X = rotatedRootX + 24;
            rect59W = Math.max(0, rotatedRootW - 24 - 24);
            rect59Y = rotatedRootY + 6;
            rect59H = Math.max(0, rotatedRootH - 6 - 18);
            rect59Packed = ((long) rect59X << 48) | ((long) rect59Y << 32) | (rect59W << 16) | rect59H;
        }
        {
            // A 120 by 154 box 5 columns from the right and 19 rows from the bottom: (115, 147).
            // rect15, its partner, takes its Y from a fraction of the leftover height instead of a
            // fixed bottom margin.
            rect62X = rotatedRootX + rotatedRootW - 5 - 120;
            rect62W = 120;
            rect62Y = rotatedRootY + rotatedRootH - 19 - 154;
            rect62H = 154;
            rect62Packed = ((long) rect62X << 48) | ((long) rect62Y << 32) | (rect62W << 16) | rect62H;
        }
        {
            // Margins 29, 43, 30, 144 give 181 by 133 at (29, 43) at 240 by 320. That is the same
            // width rect92 has at 320 wide, so the children here repeat rect92's numbers relative
            // to this box.
            rect72X = rotatedRootX + 29;
            rect72W = Math.max(0, rotatedRootW - 29 - 30);
            rect72Y = rotatedRootY + 43;
            rect72H = Math.max(0, rotatedRootH - 43 - 144);
            rect72Packed = ((long) rect72X << 48) | ((long) rect72Y << 32) | (rect72W << 16) | rect72H;
        }
        {
            // Insets 3, 27, 3, 29 give 175 by 77 at (32, 70), the same size as rect17.
            rect64X = rect72X + 3;
            rect64W = Math.max(0, rect72W - 3 - 3);
            rect64Y = rect72Y + 27;
            rect64H = Math.max(0, rect72H - 27 - 29);
            rect64Packed = ((long) rect64X << 48) | ((long) rect64Y << 32) | (rect64W << 16) | rect64H;
        }
        {
            // Top 11 rows of rect64. rect16, rect93, rect100, rect134, rect144, rect157 and
            // rect136 reuse the offsets of rect66, rect142, rect89, rect127, rect13, rect135 and
            // rect110, so at this width each matches its counterpart's size, shifted to start from
            // rect3's corner at (32, 70).
            rect3X = rect64X + 0;
            rect3W = Math.max(0, rect64W - 0 - 0);
            rect3Y = rect64Y + 0;
            rect3H = 11;
            rect3Packed = ((long) rect3X << 48) | ((long) rect3Y << 32) | (rect3W << 16) | rect3H;
        }
        {
            rect16X = rect3X + 138;
            rect16W = Math.max(0, rect3W - 138 - 9);
            rect16Y = rect3Y + 0;
            rect16H = Math.max(0, rect3H - 0 - 1);
            rect16Packed = ((long) rect16X << 48) | ((long) rect16Y << 32) | (rect16W << 16) | rect16H;
        }
        {
            rect93X = rect3X - 10;
            rect93W = 20;
            rect93Y = rect3Y + (rect3H - 14) * -1 / -3;
            rect93H = 14;
            rect93Packed = ((long) rect93X << 48) | ((long) rect93Y << 32) | (rect93W << 16) | rect93H;
        }
        {
            rect100X = rect3X + 117;
            rect100W = Math.max(0, rect3W - 117 - 38);
            rect100Y = rect3Y - 2;
            rect100H = Math.max(0, rect3H - -2 - -1);
            rect100Packed = ((long) rect100X << 48) | ((long) rect100Y << 32) | (rect100W << 16) | rect100H;
        }
        {
            rect134X = rect3X + 21;
            rect134W = Math.max(0, rect3W - 21 - 59);
            rect134Y = rect3Y + 0;
            rect134H = Math.max(0, rect3H - 0 - 1);
            rect134Packed = ((long) rect134X << 48) | ((long) rect134Y << 32) | (rect134W << 16) | rect134H;
        }
        {
            rect144X = rect3X + rect3W - -10 - 20;
            rect144W = 20;
            rect144Y = rect3Y + (rect3H - 14) * -1 / -3;
            rect144H = 14;
            rect144Packed = ((long) rect144X << 48) | ((long) rect144Y << 32) | (rect144W << 16) | rect144H;
        }
        {
            rect157X = rect3X + 0;
            rect157W = Math.max(0, rect3W - 0 - 0);
            rect157Y = rect3Y + 0;
            rect157H = Math.max(0, rect3H - 0 - -1);
            rect157Packed = ((long) rect157X << 48) | ((long) rect157Y << 32) | (rect157W << 16) | rect157H;
        }
        {
            rect136X = rect157X + 7;
            rect136W = Math.max(0, rect157W - 7 - 159);
            rect136Y = rect157Y + 1;
            rect136H = Math.max(0, rect157H - 1 - 1);
            rect136Packed = ((long) rect136X << 48) | ((long) rect136Y << 32) | (rect136W << 16) | rect136H;
        }
        {
            // 84 / 168 halves the leftover as it does for rect22, giving X 116. Y is 2 rows below
            // rect64's bottom, 149. rect148 below is 6 rows above rect64's top, at 64.
            rect58X = rect64X + (rect64W - 7) * 84 / 168;
            rect58W = 7;
            rect58Y = rect64Y + rect64H - -6 - 4;
            rect58H = 4;
            rect58Packed = ((long) rect58X << 48) | ((long) rect58Y << 32) | (rect58W << 16) | rect58H;
        }
        {
            rect148X = rect64X + (rect64W - 7) * 84 / 168;
            rect148W = 7;
            rect148Y = rect64Y - 6;
            rect148H = 4;
            rect148Packed = ((long) rect148X << 48) | ((long) rect148Y << 32) | (rect148W << 16) | rect148H;
        }
        {
            // (181 - 221) * -19 = 760, and 760 / -40 = -19, so this 221-wide box starts 19 columns
            // left of rect72, at 10, one column further right than rect94's offset of 20. It
            // starts 3 rows down, at 46.
            rect98X = rect72X + (rect72W - 221) * -19 / -40;
            rect98W = 221;
            rect98Y = rect72Y + 3;
            rect98H = 126;
            rect98Packed = ((long) rect98X << 48) | ((long) rect98Y << 32) | (rect98W << 16) | rect98H;
        }
        {
            // rect39 and rect177 repeat rect165's and rect63's offsets from this parent: 58 by 66
            // at (9, 44) and 56 by 63 at (10, 46).
            rect39X = rect98X - 1;
            rect39W = Math.max(0, rect98W - -1 - 164);
            rect39Y = rect98Y - 2;
            rect39H = Math.max(0, rect98H - -2 - 62);
            rect39Packed = ((long) rect39X << 48) | ((long) rect39Y << 32) | (rect39W << 16) | rect39H;
        }
        {
            rect177X = rect98X + 0;
            rect177W = Math.max(0, rect98W - 0 - 165);
            rect177Y = rect98Y + 0;
            rect177H = Math.max(0, rect98H - 0 - 63);
            rect177Packed = ((long) rect177X << 48) | ((long) rect177Y << 32) | (rect177W << 16) | rect177H;
        }
        {
            // Centred like rect85; rect72W is 181 here, so X is 29. Y is rect72's bottom plus 110
            // minus 93, which is 17 rows below it, at 193, whereas rect85 touches its parent.
            rect130X = rect72X + ((rect72W - 181) >> 1);
            rect130W = 181;
            rect130Y = rect72Y + rect72H - -110 - 93;
            rect130H = 93;
            rect130Packed = ((long) rect130X << 48) | ((long) rect130Y << 32) | (rect130W << 16) | rect130H;
        }
        {
            // Same insets as rect18: 84 by 10 at (79, 213). rect154 keeps the left 21 columns.
            rect25X = rect130X + 50;
            rect25W = Math.max(0, rect130W - 50 - 47);
            rect25Y = rect130Y + 20;
            rect25H = Math.max(0, rect130H - 20 - 63);
            rect25Packed = ((long) rect25X << 48) | ((long) rect25Y << 32) | (rect25W << 16) | rect25H;
        }
        {
            rect154X = rect25X + 0;
            rect154W = Math.max(0, rect25W - 0 - 63);
            rect154Y = rect25Y + 0;
            rect154H = Math.max(0, rect25H - 0 - 0);
            rect154Packed = ((long) rect154X << 48) | ((long) rect154Y << 32) | (rect154W << 16) | rect154H;
        }
        {
            // 150 by 70 at (45, 201). rect121 and rect150 flank it the way rect117 and rect11
            // flank rect73, at X 197 and 37, both at Y 235.
            rect43X = rect130X + 16;
            rect43W = Math.max(0, rect130W - 16 - 15);
            rect43Y = rect130Y + 8;
            rect43H = Math.max(0, rect130H - 8 - 15);
            rect43Packed = ((long) rect43X << 48) | ((long) rect43Y << 32) | (rect43W << 16) | rect43H;
        }
        {
            rect121X = rect43X + rect43W - -7 - 5;
            rect121W = 5;
            rect121Y = rect43Y + (rect43H - 7) * 34 / 63;
            rect121H = 7;
            rect121Packed = ((long) rect121X << 48) | ((long) rect121Y << 32) | (rect121W << 16) | rect121H;
        }
        {
            rect150X = rect43X - 8;
            rect150W = 5;
            rect150Y = rect43Y + (rect43H - 7) * 34 / 63;
            rect150H = 7;
            rect150Packed = ((long) rect150X << 48) | ((long) rect150Y << 32) | (rect150W << 16) | rect150H;
        }
        {
            // rect54 and rect80 repeat rect107's and rect52's insets: 149 by 28 at (45, 197) and
            // 150 by 50 at (45, 225).
            rect54X = rect130X + 16;
            rect54W = Math.max(0, rect130W - 16 - 16);
            rect54Y = rect130Y + 4;
            rect54H = Math.max(0, rect130H - 4 - 61);
            rect54Packed = ((long) rect54X << 48) | ((long) rect54Y << 32) | (rect54W << 16) | rect54H;
        }
        {
            rect80X = rect130X + 16;
            rect80W = Math.max(0, rect130W - 16 - 15);
            rect80Y = rect130Y + 32;
            rect80H = Math.max(0, rect130H - 32 - 11);
            rect80Packed = ((long) rect80X << 48) | ((long) rect80Y << 32) | (rect80W << 16) | rect80H;
        }
        {
            // 14-row strips inset 12 on each side of rect72. This one starts 5 rows above rect72's
            // bottom (Y 157). rect185 starts 4 rows below its top (Y 47), where rect191 uses 3.
            rect151X = rect72X + 12;
            rect151W = Math.max(0, rect72W - 12 - 12);
            rect151Y = rect72Y + rect72H - 5 - 14;
            rect151H = 14;
            rect151Packed = ((long) rect151X << 48) | ((long) rect151Y << 32) | (rect151W << 16) | rect151H;
        }
        {
            rect185X = rect72X + 12;
            rect185W = Math.max(0, rect72W - 12 - 12);
            rect185Y = rect72Y + 4;
            rect185H = 14;
            rect185Packed = ((long) rect185X << 48) | ((long) rect185Y << 32) | (rect185W << 16) | rect185H;
        }
        {
            // A 116 by 98 box 3 pixels in from the left and the top, the left-hand counterpart of
            // rect48.
            rect86X = rotatedRootX + 3;
            rect86W = 116;
            rect86Y = rotatedRootY + 3;
            rect86H = 98;
            rect86Packed = ((long) rect86X << 48) | ((long) rect86Y << 32) | (rect86W << 16) | rect86H;
        }
        {
            // Insets 6, 17, 12, 70 give 98 by 11 at (9, 20). rect124 below is 22 columns in and 18
            // from the right, starts one row higher, and is two rows shorter at the bottom: 58 by
            // 10 at (31, 19).
            rect7X = rect86X + 6;
            rect7W = Math.max(0, rect86W - 6 - 12);
            rect7Y = rect86Y + 17;
            rect7H = Math.max(0, rect86H - 17 - 70);
            rect7Packed = ((long) rect7X << 48) | ((long) rect7Y << 32) | (rect7W << 16) | rect7H;
        }
        {
            rect124X = rect7X + 22;
            rect124W = Math.max(0, rect7W - 22 - 18);
            rect124Y = rect7Y - 1;
            rect124H = Math.max(0, rect7H - -1 - 2);
            rect124Packed = ((long) rect124X << 48) | ((long) rect124Y << 32) | (rect124W << 16) | rect124H;
        }
        {
            // Insets 8, 2, 9, 82 give 99 by 14 at (11, 5).
            rect70X = rect86X + 8;
            rect70W = Math.max(0, rect86W - 8 - 9);
            rect70Y = rect86Y + 2;
            rect70H = Math.max(0, rect86H - 2 - 82);
            rect70Packed = ((long) rect70X << 48) | ((long) rect70Y << 32) | (rect70W << 16) | rect70H;
        }
        {
            // Insets 57, 32, 3, 8 give 56 by 58 at (60, 35). rect56 keeps the left 14 columns.
            rect76X = rect86X + 57;
            rect76W = Math.max(0, rect86W - 57 - 3);
            rect76Y = rect86Y + 32;
            rect76H = Math.max(0, rect86H - 32 - 8);
            rect76Packed = ((long) rect76X << 48) | ((long) rect76Y << 32) | (rect76W << 16) | rect76H;
        }
        {
            rect56X = rect76X + 0;
            rect56W = Math.max(0, rect76W - 0 - 42);
            rect56Y = rect76Y + 0;
            rect56H = Math.max(0, rect76H - 0 - 0);
            rect56Packed = ((long) rect56X << 48) | ((long) rect56Y << 32) | (rect56W << 16) | rect56H;
        }
        {
            // The bottom margin of -1 extends this box one row below rect56: it is 11 by 10 at
            // (61, 84) and ends at row 94, where rect56 ends at 93.
            rect20X = rect56X + 1;
            rect20W = Math.max(0, rect56W - 1 - 2);
            rect20Y = rect56Y + 49;
            rect20H = Math.max(0, rect56H - 49 - -1);
            rect20Packed = ((long) rect20X << 48) | ((long) rect20Y << 32) | (rect20W << 16) | rect20H;
        }
        {
            // rect21 is 13 by 9 at (60, 76). rect169 below is 9 by 40 at (62, 35), the value the
            // static initializer's last exchange hands to rect40.
            rect21X = rect56X + 0;
            rect21W = Math.max(0, rect56W - 0 - 1);
            rect21Y = rect56Y + 41;
            rect21H = Math.max(0, rect56H - 41 - 8);
            rect21Packed = ((long) rect21X << 48) | ((long) rect21Y << 32) | (rect21W << 16) | rect21H;
        }
        {
            rect169X = rect56X + 2;
            rect169W = Math.max(0, rect56W - 2 - 3);
            rect169Y = rect56Y + 0;
            rect169H = Math.max(0, rect56H - 0 - 18);
            rect169Packed = ((long) rect169X << 48) | ((long) rect169Y << 32) | (rect169W << 16) | rect169H;
        }
        {
            // Insets 6, 32, 60, 8 inside rect86 give 50 by 58 at (9, 35), on the same rows as
            // rect76 to its right.
            rect125X = rect86X + 6;
            rect125W = Math.max(0, rect86W - 6 - 60);
            rect125Y = rect86Y + 32;
            rect125H = Math.max(0, rect86H - 32 - 8);
            rect125Packed = ((long) rect125X << 48) | ((long) rect125Y << 32) | (rect125W << 16) | rect125H;
        }
        {
            // 29 / 59, with a leftover of 59 at 240 wide, puts X at 29. 53 / 124, with a leftover
            // of 124 at 320 high, puts Y at 53.
            rect95X = rotatedRootX + (rotatedRootW - 181) * 29 / 59;
            rect95W = 181;
            rect95Y = rotatedRootY + (rotatedRootH - 196) * 53 / 124;
            rect95H = 196;
            rect95Packed = ((long) rect95X << 48) | ((long) rect95Y << 32) | (rect95W << 16) | rect95H;
        }
        {
            // Same insets as rect162: 156 by 170 at (43, 65). rect51 and rect139 then take X 43 +
            // 73 = 116, at Y 60 above this box and Y 237 below it.
            rect173X = rect95X + 14;
            rect173W = Math.max(0, rect95W - 14 - 11);
            rect173Y = rect95Y + 12;
            rect173H = Math.max(0, rect95H - 12 - 14);
            rect173Packed = ((long) rect173X << 48) | ((long) rect173Y << 32) | (rect173W << 16) | rect173H;
        }
        {
            rect51X = rect173X + (rect173W - 7) * 73 / 149;
            rect51W = 7;
            rect51Y = rect173Y - 5;
            rect51H = 4;
            rect51Packed = ((long) rect51X << 48) | ((long) rect51Y << 32) | (rect51W << 16) | rect51H;
        }
        {
            rect139X = rect173X + (rect173W - 7) * 73 / 149;
            rect139W = 7;
            rect139Y = rect173Y + rect173H - -6 - 4;
            rect139H = 4;
            rect139Packed = ((long) rect139X << 48) | ((long) rect139Y << 32) | (rect139W << 16) | rect139H;
        }
        {
            // 21 / 42 is one half with a leftover of 42, giving X 21; Y is 18 rows above the
            // bottom, at 105. rect82 repeats rect74's insets: 192 by 192 at (24, 107).
            rect99X = rotatedRootX + (rotatedRootW - 198) * 21 / 42;
            rect99W = 198;
            rect99Y = rotatedRootY + rotatedRootH - 18 - 197;
            rect99H = 197;
            rect99Packed = ((long) rect99X << 48) | ((long) rect99Y << 32) | (rect99W << 16) | rect99H;
        }
        {
            rect82X = rect99X + 3;
            rect82W = Math.max(0, rect99W - 3 - 3);
            rect82Y = rect99Y + 2;
            rect82H = Math.max(0, rect99H - 2 - 3);
            rect82Packed = ((long) rect82X << 48) | ((long) rect82Y << 32) | (rect82W << 16) | rect82H;
        }
        {
            // Same X rule as rect95, giving 29, and 16 rows down; 181 by 153 like rect108. rect88
            // and rect5 repeat rect123's and rect172's offsets: 135 by 70 at (50, 89), then the
            // top 10 rows of that.
            rect103X = rotatedRootX + (rotatedRootW - 181) * 29 / 59;
            rect103W = 181;
            rect103Y = rotatedRootY + 16;
            rect103H = 153;
            rect103Packed = ((long) rect103X << 48) | ((long) rect103Y << 32) | (rect103W << 16) | rect103H;
        }
        {
            rect88X = rect103X + 21;
            rect88W = Math.max(0, rect103W - 21 - 25);
            rect88Y = rect103Y + rect103H - 10 - 70;
            rect88H = 70;
            rect88Packed = ((long) rect88X << 48) | ((long) rect88Y << 32) | (rect88W << 16) | rect88H;
        }
        {
            rect5X = rect88X + 0;
            rect5W = Math.max(0, rect88W - 0 - 0);
            rect5Y = rect88Y + 0;
            rect5H = 10;
            rect5Packed = ((long) rect5X << 48) | ((long) rect5Y << 32) | (rect5W << 16) | rect5H;
        }
        {
            // 13 columns off the left and 17 off the right, one column over from rect19's 12 and
            // 18: 105 by 10 at (63, 89).
            rect28X = rect5X + 13;
            rect28W = Math.max(0, rect5W - 13 - 17);
            rect28Y = rect5Y + 0;
            rect28H = Math.max(0, rect5H - 0 - 0);
            rect28Packed = ((long) rect28X << 48) | ((long) rect28Y << 32) | (rect28W << 16) | rect28H;
        }
        {
            rect176X = rect5X + 0;
            rect176W = Math.max(0, rect5W - 0 - 126);
            rect176Y = rect5Y + 1;
            rect176H = Math.max(0, rect5H - 1 - 0);
            rect176Packed = ((long) rect176X << 48) | ((long) rect176Y << 32) | (rect176W << 16) | rect176H;
        }
        {
            // The right margin of -1 makes this box end one column past rect5: it is 17 wide, from
            // 169 to 186, against rect5's right edge at 185.
            rect186X = rect5X + 119;
            rect186W = Math.max(0, rect5W - 119 - -1);
            rect186Y = rect5Y + 0;
            rect186H = Math.max(0, rect5H - 0 - 0);
            rect186Packed = ((long) rect186X << 48) | ((long) rect186Y << 32) | (rect186W << 16) | rect186H;
        }
        {
            // 50 by 58 at (40, 26), the counterpart of rect166.
            rect113X = rect103X + 11;
            rect113W = 50;
            rect113Y = rect103Y + 10;
            rect113H = 58;
            rect113Packed = ((long) rect113X << 48) | ((long) rect113Y << 32) | (rect113W << 16) | rect113H;
        }
        {
            // With rect113W at 50, the width is 103 and X is 40 + 50 + 110 - 103 = 97. rect147
            // below is 104 wide at 96. Both end at column 200, 110 columns past rect113.
            rect78X = rect113X + rect113W - -110 - 103 * rect113W / 50;
            rect78W = 103 * rect113W / 50;
            rect78Y = rect113Y + rect113H - -1 - 20;
            rect78H = 20;
            rect78Packed = ((long) rect78X << 48) | ((long) rect78Y << 32) | (rect78W << 16) | rect78H;
        }
        {
            rect147X = rect113X + rect113W - -110 - 104 * rect113W / 50;
            rect147W = 104 * rect113W / 50;
            rect147Y = rect113Y - 4;
            rect147H = 34;
            rect147Packed = ((long) rect147X << 48) | ((long) rect147Y << 32) | (rect147W << 16) | rect147H;
        }
        {
            // A fixed 120 by 154 box 5 columns from the left and 19 rows from the bottom: (5,
            // 147), the left-hand counterpart of rect62.
            rect114X = rotatedRootX + 5;
            rect114W = 120;
            rect114Y = rotatedRootY + rotatedRootH - 19 - 154;
            rect114H = 154;
            rect114Packed = ((long) rect114X << 48) | ((long) rect114Y << 32) | (rect114W << 16) | rect114H;
        }
        {
            // 120 - 7 is 113, the divisor, so the offset is 125 and X is 130, five columns past
            // rect114's right edge at 125. Y is fixed at 142 below its top: 289. rect167 uses the
            // same X and starts 3 rows above the bottom after its own 4 rows: 294.
            rect12X = rect114X + (rect114W - 7) * 125 / 113;
            rect12W = 7;
            rect12Y = rect114Y + 142;
            rect12H = 4;
            rect12Packed = ((long) rect12X << 48) | ((long) rect12Y << 32) | (rect12W << 16) | rect12H;
        }
        {
            // Bottom 22 rows of rect114, at (5, 279). rect35 and rect71 repeat rect164's and
            // rect27's offsets: 122 by 25 at (4, 277) and 106 by 14 at (12, 282).
            rect112X = rect114X + rect114W - 0 - 120;
            rect112W = 120;
            rect112Y = rect114Y + rect114H - 0 - 22;
            rect112H = 22;
            rect112Packed = ((long) rect112X << 48) | ((long) rect112Y << 32) | (rect112W << 16) | rect112H;
        }
        {
            rect35X = rect112X - 1;
            rect35W = Math.max(0, rect112W - -1 - -1);
            rect35Y = rect112Y - 2;
            rect35H = Math.max(0, rect112H - -2 - -1);
            rect35Packed = ((long) rect35X << 48) | ((long) rect35Y << 32) | (rect35W << 16) | rect35H;
        }
        {
            rect71X = rect112X + 7;
            rect71W = Math.max(0, rect112W - 7 - 7);
            rect71Y = rect112Y + 3;
            rect71H = Math.max(0, rect112H - 3 - 5);
            rect71Packed = ((long) rect71X << 48) | ((long) rect71Y << 32) | (rect71W << 16) | rect71H;
        }
        {
            rect167X = rect114X + (rect114W - 7) * 125 / 113;
            rect167W = 7;
            rect167Y = rect114Y + rect114H - 3 - 4;
            rect167H = 4;
            rect167Packed = ((long) rect167X << 48) | ((long) rect167Y << 32) | (rect167W << 16) | rect167H;
        }
        {
            // A 15 by 187 strip at the right edge, X 225. At height 320 the leftover 133 equals
            // the divisor, so Y is 110. rect140, rect152 and rect187 share this Y.
            rect137X = rotatedRootX + rotatedRootW - 0 - 15;
            rect137W = 15;
            rect137Y = rotatedRootY + (rotatedRootH - 187) * 110 / 133;
            rect137H = 187;
            rect137Packed = ((long) rect137X << 48) | ((long) rect137Y << 32) | (rect137W << 16) | rect137H;
        }
        {
            // A 96-wide column flush right, at X 144; rect187 is the flush-left column of the same
            // size.
            rect140X = rotatedRootX + rotatedRootW - 0 - 96;
            rect140W = 96;
            rect140Y = rotatedRootY + (rotatedRootH - 187) * 110 / 133;
            rect140H = 187;
            rect140Packed = ((long) rect140X << 48) | ((long) rect140Y << 32) | (rect140W << 16) | rect140H;
        }
        {
            rect152X = rotatedRootX + 0;
            rect152W = 15;
            rect152Y = rotatedRootY + (rotatedRootH - 187) * 110 / 133;
            rect152H = 187;
            rect152Packed = ((long) rect152X << 48) | ((long) rect152Y << 32) | (rect152W << 16) | rect152H;
        }
        {
            // Bottom 10 rows across the full width: Y 310.
            rect156X = rotatedRootX + 0;
            rect156W = Math.max(0, rotatedRootW - 0 - 0);
            rect156Y = rotatedRootY + rotatedRootH - 0 - 10;
            rect156H = 10;
            rect156Packed = ((long) rect156X << 48) | ((long) rect156Y << 32) | (rect156W << 16) | rect156H;
        }
        {
            // A 45 by 8 box. At 240 by 320 the leftovers 195 and 312 equal the divisors, giving
            // (97, 160). rect159 then uses rect42's rule, (45 - 174) * -64 / -129 = -64, for X 33
            // and Y 145.
            rect158X = rotatedRootX + (rotatedRootW - 45) * 97 / 195;
            rect158W = 45;
            rect158Y = rotatedRootY + (rotatedRootH - 8) * 160 / 312;
            rect158H = 8;
            rect158Packed = ((long) rect158X << 48) | ((long) rect158Y << 32) | (rect158W << 16) | rect158H;
        }
        {
            rect159X = rect158X + (rect158W - 174) * -64 / -129;
            rect159W = 174;
            rect159Y = rect158Y - 15;
            rect159H = 14;
            rect159Packed = ((long) rect159X << 48) | ((long) rect159Y << 32) | (rect159W << 16) | rect159H;
        }
        {
            // A 110 by 14 box 9 columns from the right and 3 rows from the bottom: (121, 303).
            // rect183 is 112 wide and 9 columns from the left, on the same rows.
            rect175X = rotatedRootX + rotatedRootW - 9 - 110;
            rect175W = 110;
            rect175Y = rotatedRootY + rotatedRootH - 3 - 14;
            rect175H = 14;
            rect175Packed = ((long) rect175X << 48) | ((long) rect175Y << 32) | (rect175W << 16) | rect175H;
        }
        {
            rect183X = rotatedRootX + 9;
            rect183W = 112;
            rect183Y = rotatedRootY + rotatedRootH - 3 - 14;
            rect183H = 14;
            rect183Packed = ((long) rect183X << 48) | ((long) rect183Y << 32) | (rect183W << 16) | rect183H;
        }
        {
            // 25 columns in on each side and 98 rows high, with Y at 19 / 222 of the leftover,
            // exactly 19 at height 320: 190 by 98 at (25, 19).
            rect184X = rotatedRootX + 25;
            rect184W = Math.max(0, rotatedRootW - 25 - 25);
            rect184Y = rotatedRootY + (rotatedRootH - 98) * 19 / 222;
            rect184H = 98;
            rect184Packed = ((long) rect184X << 48) | ((long) rect184Y << 32) | (rect184W << 16) | rect184H;
        }
        {
            // 190 - 7 is 183, the divisor, so X is 25 + 92 = 117, and Y is 2 rows below rect184's
            // top. rect146 later uses the same X and starts 3 rows above the bottom minus its own
            // 4 rows: 110.
            rect4X = rect184X + (rect184W - 7) * 92 / 183;
            rect4W = 7;
            rect4Y = rect184Y + 2;
            rect4H = 4;
            rect4Packed = ((long) rect4X << 48) | ((long) rect4Y << 32) | (rect4W << 16) | rect4H;
        }
        {
            // (190 - 56) * -6 = -804, and -804 / 134 = -6, so X is 19, six columns left of
            // rect184, and Y is 11 rows below its bottom: 128. rect119 later uses 140 / 134 for X
            // 165, its right edge 6 past rect184's. rect180 and rect38 sit under them at X 7 and
            // 153, Y 190.
            rect49X = rect184X + (rect184W - 56) * -6 / 134;
            rect49W = 56;
            rect49Y = rect184Y + rect184H - -74 - 63;
            rect49H = 63;
            rect49Packed = ((long) rect49X << 48) | ((long) rect49Y << 32) | (rect49W << 16) | rect49H;
        }
        {
            rect180X = rect49X + (rect49W - 80) * -12 / -24;
            rect180W = 80;
            rect180Y = rect49Y + rect49H - -27 - 28;
            rect180H = 28;
            rect180Packed = ((long) rect180X << 48) | ((long) rect180Y << 32) | (rect180W << 16) | rect180H;
        }
        {
            // 21 / 181, with a leftover of 181, gives X 46, and rect109's 160 / 181 gives 185.
            // Both are at Y 116, overlapping rect184's last row.
            rect75X = rect184X + (rect184W - 9) * 21 / 181;
            rect75W = 9;
            rect75Y = rect184Y + rect184H - -10 - 11;
            rect75H = 11;
            rect75Packed = ((long) rect75X << 48) | ((long) rect75Y << 32) | (rect75W << 16) | rect75H;
        }
        {
            // Insets 20, 6, 20, 8 give 150 by 84 at (45, 25).
            rect101X = rect184X + 20;
            rect101W = Math.max(0, rect184W - 20 - 20);
            rect101Y = rect184Y + 6;
            rect101H = Math.max(0, rect184H - 6 - 8);
            rect101Packed = ((long) rect101X << 48) | ((long) rect101Y << 32) | (rect101W << 16) | rect101H;
        }
        {
            rect109X = rect184X + (rect184W - 9) * 160 / 181;
            rect109W = 9;
            rect109Y = rect184Y + rect184H - -10 - 11;
            rect109H = 11;
            rect109Packed = ((long) rect109X << 48) | ((long) rect109Y << 32) | (rect109W << 16) | rect109H;
        }
        {
            rect119X = rect184X + (rect184W - 56) * 140 / 134;
            rect119W = 56;
            rect119Y = rect184Y + rect184H - -74 - 63;
            rect119H = 63;
            rect119Packed = ((long) rect119X << 48) | ((long) rect119Y << 32) | (rect119W << 16) | rect119H;
        }
        {
            rect38X = rect119X + (rect119W - 80) * -12 / -24;
            rect38W = 80;
            rect38Y = rect119Y + rect119H - -27 - 28;
            rect38H = 28;
            rect38Packed = ((long) rect38X << 48) | ((long) rect38Y << 32) | (rect38W << 16) | rect38H;
        }
        {
            rect146X = rect184X + (rect184W - 7) * 92 / 183;
            rect146W = 7;
            rect146Y = rect184Y + rect184H - 3 - 4;
            rect146H = 4;
            rect146Packed = ((long) rect146X << 48) | ((long) rect146Y << 32) | (rect146W << 16) | rect146H;
        }
        {
            // A 96 by 187 column flush left at (0, 110). rect102, rect65, rect106, rect118 and
            // rect36 below repeat the offsets of rect171, rect46, rect79, rect170 and rect161;
            // both parents are 96 wide, so the sizes match.
            rect187X = rotatedRootX + 0;
            rect187W = 96;
            rect187Y = rotatedRootY + (rotatedRootH - 187) * 110 / 133;
            rect187H = 187;
            rect187Packed = ((long) rect187X << 48) | ((long) rect187Y << 32) | (rect187W << 16) | rect187H;
        }
        {
            rect102X = rect187X + 0;
            rect102W = Math.max(0, rect187W - 0 - 0);
            rect102Y = rect187Y + 0;
            rect102H = 31;
            rect102Packed = ((long) rect102X << 48) | ((long) rect102Y << 32) | (rect102W << 16) | rect102H;
        }
        {
            rect65X = rect102X + 0;
            rect65W = Math.max(0, rect102W - 0 - 0);
            rect65Y = rect102Y - 1;
            rect65H = Math.max(0, rect102H - -1 - -1);
            rect65Packed = ((long) rect65X << 48) | ((long) rect65Y << 32) | (rect65W << 16) | rect65H;
        }
        {
            rect106X = rect102X + 8;
            rect106W = Math.max(0, rect102W - 8 - 7);
            rect106Y = rect102Y + 5;
            rect106H = Math.max(0, rect102H - 5 - 16);
            rect106Packed = ((long) rect106X << 48) | ((long) rect106Y << 32) | (rect106W << 16) | rect106H;
        }
        {
            rect118X = rect102X + 5;
            rect118W = Math.max(0, rect102W - 5 - 7);
            rect118Y = rect102Y + 14;
            rect118H = Math.max(0, rect102H - 14 - 7);
            rect118Packed = ((long) rect118X << 48) | ((long) rect118Y << 32) | (rect118W << 16) | rect118H;
        }
        {
            rect36X = rect118X + 0;
            rect36W = Math.max(0, rect118W - 0 - 63);
            rect36Y = rect118Y + 0;
            rect36H = Math.max(0, rect118H - 0 - 0);
            rect36Packed = ((long) rect36X << 48) | ((long) rect36Y << 32) | (rect36W << 16) | rect36H;
        }
    }

    // Exchanges the screen dimensions and every layout with its rotated counterpart.
    public static final void toggleOrientation() {
        // ScreenSize is swapped here, and nothing below reads it. Both the ScreenSize swap and the
        // rectangle swaps must happen in the same call so that rect30 keeps matching the display
        // size.
        int tmp = ScreenSize.height;
        // Three-step exchange through tmp, which is then reused for every int exchange below. No
        // field appears in more than one group, so the groups may run in any order.
        ScreenSize.height = ScreenSize.width;
        ScreenSize.width = tmp;
        // The packed values need a long temporary; holding one in an int would drop the top 32
        // bits, where x and y are packed.
        long tmpPacked;

        // Each group moves all five fields of one box. A field left out of every group keeps its
        // value through all toggles, so a box added to initLayouts needs a group pairing it with
        // its counterpart. With 240 by 320 at load, the first call after initialization gives
        // rect0 its own 240 by 87 band and rect174 its 320 by 70 band.
        tmp = rect0X; rect0X = rect174X; rect174X = tmp;
        tmp = rect0Y; rect0Y = rect174Y; rect174Y = tmp;
        tmp = rect0W; rect0W = rect174W; rect174W = tmp;
        tmp = rect0H; rect0H = rect174H; rect174H = tmp;
        tmpPacked = rect0Packed; rect0Packed = rect174Packed; rect174Packed = tmpPacked;

        // On the freshly initialized class, this call moves rect2 from (0, 303, 240, 17) to (207,
        // 0, 113, 240) and rect1 the other way.
        tmp = rect1X; rect1X = rect2X; rect2X = tmp;
        tmp = rect1Y; rect1Y = rect2Y; rect2Y = tmp;
        tmp = rect1W; rect1W = rect2W; rect2W = tmp;
        tmp = rect1H; rect1H = rect2H; rect2H = tmp;
        tmpPacked = rect1Packed; rect1Packed = rect2Packed; rect2Packed = tmpPacked;

        tmp = rect3X; rect3X = rect105X; rect105X = tmp;
        tmp = rect3Y; rect3Y = rect105Y; rect105Y = tmp;
        tmp = rect3W; rect3W = rect105W; rect105W = tmp;
        tmp = rect3H; rect3H = rect105H; rect105H = tmp;
        tmpPacked = rect3Packed; rect3Packed = rect105Packed; rect105Packed = tmpPacked;

        tmp = rect4X; rect4X = rect163X; rect163X = tmp;
        tmp = rect4Y; rect4Y = rect163Y; rect163Y = tmp;
        tmp = rect4W; rect4W = rect163W; rect163W = tmp;
        tmp = rect4H; rect4H = rect163H; rect163H = tmp;
        tmpPacked = rect4Packed; rect4Packed = rect163Packed; rect163Packed = tmpPacked;

        tmp = rect5X; rect5X = rect172X; rect172X = tmp;
        tmp = rect5Y; rect5Y = rect172Y; rect172Y = tmp;
        tmp = rect5W; rect5W = rect172W; rect172W = tmp;
        tmp = rect5H; rect5H = rect172H; rect172H = tmp;
        tmpPacked = rect5Packed; rect5Packed = rect172Packed; rect172Packed = tmpPacked;

        tmp = rect7X; rect7X = rect53X; rect53X = tmp;
        tmp = rect7Y; rect7Y = rect53Y; rect53Y = tmp;
        tmp = rect7W; rect7W = rect53W; rect53W = tmp;
        tmp = rect7H; rect7H = rect53H; rect53H = tmp;
        tmpPacked = rect7Packed; rect7Packed = rect53Packed; rect53Packed = tmpPacked;

        tmp = rect12X; rect12X = rect29X; rect29X = tmp;
        tmp = rect12Y; rect12Y = rect29Y; rect29Y = tmp;
        tmp = rect12W; rect12W = rect29W; rect29W = tmp;
        tmp = rect12H; rect12H = rect29H; rect29H = tmp;
        tmpPacked = rect12Packed; rect12Packed = rect29Packed; rect29Packed = tmpPacked;

        tmp = rect16X; rect16X = rect66X; rect66X = tmp;
        tmp = rect16Y; rect16Y = rect66Y; rect66Y = tmp;
        tmp = rect16W; rect16W = rect66W; rect66W = tmp;
        tmp = rect16H; rect16H = rect66H; rect66H = tmp;
        tmpPacked = rect16Packed; rect16Packed = rect66Packed; rect66Packed = tmpPacked;

        tmp = rect20X; rect20X = rect61X; rect61X = tmp;
        tmp = rect20Y; rect20Y = rect61Y; rect61Y = tmp;
        tmp = rect20W; rect20W = rect61W; rect61W = tmp;
        tmp = rect20H; rect20H = rect61H; rect61H = tmp;
        tmpPacked = rect20Packed; rect20Packed = rect61Packed; rect61Packed = tmpPacked;

        tmp = rect21X; rect21X = rect188X; rect188X = tmp;
        tmp = rect21Y; rect21Y = rect188Y; rect188Y = tmp;
        tmp = rect21W; rect21W = rect188W; rect188W = tmp;
        tmp = rect21H; rect21H = rect188H; rect188H = tmp;
        tmpPacked = rect21Packed; rect21Packed = rect188Packed; rect188Packed = tmpPacked;

        tmp = rect25X; rect25X = rect18X; rect18X = tmp;
        tmp = rect25Y; rect25Y = rect18Y; rect18Y = tmp;
        tmp = rect25W; rect25W = rect18W; rect18W = tmp;
        tmp = rect25H; rect25H = rect18H; rect18H = tmp;
        tmpPacked = rect25Packed; rect25Packed = rect18Packed; rect18Packed = tmpPacked;

        tmp = rect28X; rect28X = rect19X; rect19X = tmp;
        tmp = rect28Y; rect28Y = rect19Y; rect19Y = tmp;
        tmp = rect28W; rect28W = rect19W; rect19W = tmp;
        tmp = rect28H; rect28H = rect19H; rect19H = tmp;
        tmpPacked = rect28Packed; rect28Packed = rect19Packed; rect19Packed = tmpPacked;

        tmp = rect34X; rect34X = rect33X; rect33X = tmp;
        tmp = rect34Y; rect34Y = rect33Y; rect33Y = tmp;
        tmp = rect34W; rect34W = rect33W; rect33W = tmp;
        tmp = rect34H; rect34H = rect33H; rect33H = tmp;
        tmpPacked = rect34Packed; rect34Packed = rect33Packed; rect33Packed = tmpPacked;

        tmp = rect35X; rect35X = rect164X; rect164X = tmp;
        tmp = rect35Y; rect35Y = rect164Y; rect164Y = tmp;
        tmp = rect35W; rect35W = rect164W; rect164W = tmp;
        tmp = rect35H; rect35H = rect164H; rect164H = tmp;
        tmpPacked = rect35Packed; rect35Packed = rect164Packed; rect164Packed = tmpPacked;

        tmp = rect36X; rect36X = rect161X; rect161X = tmp;
        tmp = rect36Y; rect36Y = rect161Y; rect161Y = tmp;
        tmp = rect36W; rect36W = rect161W; rect161W = tmp;
        tmp = rect36H; rect36H = rect161H; rect161H = tmp;
        tmpPacked = rect36Packed; rect36Packed = rect161Packed; rect161Packed = tmpPacked;

        tmp = rect38X; rect38X = rect10X; rect10X = tmp;
        tmp = rect38Y; rect38Y = rect10Y; rect10Y = tmp;
        tmp = rect38W; rect38W = rect10W; rect10W = tmp;
        tmp = rect38H; rect38H = rect10H; rect10H = tmp;
        tmpPacked = rect38Packed; rect38Packed = rect10Packed; rect10Packed = tmpPacked;

        tmp = rect39X; rect39X = rect165X; rect165X = tmp;
        tmp = rect39Y; rect39Y = rect165Y; rect165Y = tmp;
        tmp = rect39W; rect39W = rect165W; rect165W = tmp;
        tmp = rect39H; rect39H = rect165H; rect165H = tmp;
        tmpPacked = rect39Packed; rect39Packed = rect165Packed; rect165Packed = tmpPacked;

        // The matching 88-row bands: Y 102 in the 320-high layout and Y 67 in the 240-high one.
        tmp = rect41X; rect41X = rect32X; rect32X = tmp;
        tmp = rect41Y; rect41Y = rect32Y; rect32Y = tmp;
        tmp = rect41W; rect41W = rect32W; rect32W = tmp;
        tmp = rect41H; rect41H = rect32H; rect32H = tmp;
        tmpPacked = rect41Packed; rect41Packed = rect32Packed; rect32Packed = tmpPacked;

        tmp = rect43X; rect43X = rect73X; rect73X = tmp;
        tmp = rect43Y; rect43Y = rect73Y; rect73Y = tmp;
        tmp = rect43W; rect43W = rect73W; rect73W = tmp;
        tmp = rect43H; rect43H = rect73H; rect73H = tmp;
        tmpPacked = rect43Packed; rect43Packed = rect73Packed; rect73Packed = tmpPacked;

        tmp = rect48X; rect48X = rect90X; rect90X = tmp;
        tmp = rect48Y; rect48Y = rect90Y; rect90Y = tmp;
        tmp = rect48W; rect48W = rect90W; rect90W = tmp;
        tmp = rect48H; rect48H = rect90H; rect90H = tmp;
        tmpPacked = rect48Packed; rect48Packed = rect90Packed; rect90Packed = tmpPacked;

        tmp = rect49X; rect49X = rect44X; rect44X = tmp;
        tmp = rect49Y; rect49Y = rect44Y; rect44Y = tmp;
        tmp = rect49W; rect49W = rect44W; rect44W = tmp;
        tmp = rect49H; rect49H = rect44H; rect44H = tmp;
        tmpPacked = rect49Packed; rect49Packed = rect44Packed; rect44Packed = tmpPacked;

        // The roots: after this swap rect30 again spans the display at its new size, and
        // rotatedRoot holds the layout for the other orientation.
        tmp = rotatedRootX; rotatedRootX = rect30X; rect30X = tmp;
        tmp = rotatedRootY; rotatedRootY = rect30Y; rect30Y = tmp;
        tmp = rotatedRootW; rotatedRootW = rect30W; rect30W = tmp;
        tmp = rotatedRootH; rotatedRootH = rect30H; rect30H = tmp;
        tmpPacked = rotatedRootPacked; rotatedRootPacked = rect30Packed; rect30Packed = tmpPacked;

        tmp = rect51X; rect51X = rect57X; rect57X = tmp;
        tmp = rect51Y; rect51Y = rect57Y; rect57Y = tmp;
        tmp = rect51W; rect51W = rect57W; rect57W = tmp;
        tmp = rect51H; rect51H = rect57H; rect57H = tmp;
        tmpPacked = rect51Packed; rect51Packed = rect57Packed; rect57Packed = tmpPacked;

        tmp = rect54X; rect54X = rect107X; rect107X = tmp;
        tmp = rect54Y; rect54Y = rect107Y; rect107Y = tmp;
        tmp = rect54W; rect54W = rect107W; rect107W = tmp;
        tmp = rect54H; rect54H = rect107H; rect107H = tmp;
        tmpPacked = rect54Packed; rect54Packed = rect107Packed; rect107Packed = tmpPacked;

        tmp = rect56X; rect56X = rect23X; rect23X = tmp;
        tmp = rect56Y; rect56Y = rect23Y; rect23Y = tmp;
        tmp = rect56W; rect56W = rect23W; rect23W = tmp;
        tmp = rect56H; rect56H = rect23H; rect23H = tmp;
        tmpPacked = rect56Packed; rect56Packed = rect23Packed; rect23Packed = tmpPacked;

        tmp = rect58X; rect58X = rect22X; rect22X = tmp;
        tmp = rect58Y; rect58Y = rect22Y; rect22Y = tmp;
        tmp = rect58W; rect58W = rect22W; rect22W = tmp;
        tmp = rect58H; rect58H = rect22H; rect22H = tmp;
        tmpPacked = rect58Packed; rect58Packed = rect22Packed; rect22Packed = tmpPacked;

        tmp = rect59X; rect59X = rect47X; rect47X = tmp;
        tmp = rect59Y; rect59Y = rect47Y; rect47Y = tmp;
        tmp = rect59W; rect59W = rect47W; rect47W = tmp;
        tmp = rect59H; rect59H = rect47H; rect47H = tmp;
        tmpPacked = rect59Packed; rect59Packed = rect47Packed; rect47Packed = tmpPacked;

        tmp = rect60X; rect60X = rect122X; rect122X = tmp;
        tmp = rect60Y; rect60Y = rect122Y; rect122Y = tmp;
        tmp = rect60W; rect60W = rect122W; rect122W = tmp;
        tmp = rect60H; rect60H = rect122H; rect122H = tmp;
        tmpPacked = rect60Packed; rect60Packed = rect122Packed; rect122Packed = tmpPacked;

        // rect62 at (115, 147) keeps fixed margins to the bottom-right corner, while rect15 at
        // (196, 70) is placed by a fraction of the leftover height; both are 120 by 154.
        tmp = rect62X; rect62X = rect15X; rect15X = tmp;
        tmp = rect62Y; rect62Y = rect15Y; rect15Y = tmp;
        tmp = rect62W; rect62W = rect15W; rect15W = tmp;
        tmp = rect62H; rect62H = rect15H; rect15H = tmp;
        tmpPacked = rect62Packed; rect62Packed = rect15Packed; rect15Packed = tmpPacked;

        tmp = rect64X; rect64X = rect17X; rect17X = tmp;
        tmp = rect64Y; rect64Y = rect17Y; rect17Y = tmp;
        tmp = rect64W; rect64W = rect17W; rect17W = tmp;
        tmp = rect64H; rect64H = rect17H; rect17H = tmp;
        tmpPacked = rect64Packed; rect64Packed = rect17Packed; rect17Packed = tmpPacked;

        tmp = rect65X; rect65X = rect46X; rect46X = tmp;
        tmp = rect65Y; rect65Y = rect46Y; rect46Y = tmp;
        tmp = rect65W; rect65W = rect46W; rect46W = tmp;
        tmp = rect65H; rect65H = rect46H; rect46H = tmp;
        tmpPacked = rect65Packed; rect65Packed = rect46Packed; rect46Packed = tmpPacked;

        tmp = rect69X; rect69X = rect55X; rect55X = tmp;
        tmp = rect69Y; rect69Y = rect55Y; rect55Y = tmp;
        tmp = rect69W; rect69W = rect55W; rect55W = tmp;
        tmp = rect69H; rect69H = rect55H; rect55H = tmp;
        tmpPacked = rect69Packed; rect69Packed = rect55Packed; rect55Packed = tmpPacked;

        tmp = rect70X; rect70X = rect67X; rect67X = tmp;
        tmp = rect70Y; rect70Y = rect67Y; rect67Y = tmp;
        tmp = rect70W; rect70W = rect67W; rect67W = tmp;
        tmp = rect70H; rect70H = rect67H; rect67H = tmp;
        tmpPacked = rect70Packed; rect70Packed = rect67Packed; rect67Packed = tmpPacked;

        tmp = rect71X; rect71X = rect27X; rect27X = tmp;
        tmp = rect71Y; rect71Y = rect27Y; rect27Y = tmp;
        tmp = rect71W; rect71W = rect27W; rect27W = tmp;
        tmp = rect71H; rect71H = rect27H; rect27H = tmp;
        tmpPacked = rect71Packed; rect71Packed = rect27Packed; rect27Packed = tmpPacked;

        tmp = rect72X; rect72X = rect92X; rect92X = tmp;
        tmp = rect72Y; rect72Y = rect92Y; rect92Y = tmp;
        tmp = rect72W; rect72W = rect92W; rect92W = tmp;
        tmp = rect72H; rect72H = rect92H; rect92H = tmp;
        tmpPacked = rect72Packed; rect72Packed = rect92Packed; rect92Packed = tmpPacked;

        tmp = rect75X; rect75X = rect83X; rect83X = tmp;
        tmp = rect75Y; rect75Y = rect83Y; rect83Y = tmp;
        tmp = rect75W; rect75W = rect83W; rect83W = tmp;
        tmp = rect75H; rect75H = rect83H; rect83H = tmp;
        tmpPacked = rect75Packed; rect75Packed = rect83Packed; rect83Packed = tmpPacked;

        tmp = rect76X; rect76X = rect68X; rect68X = tmp;
        tmp = rect76Y; rect76Y = rect68Y; rect68Y = tmp;
        tmp = rect76W; rect76W = rect68W; rect68W = tmp;
        tmp = rect76H; rect76H = rect68H; rect68H = tmp;
        tmpPacked = rect76Packed; rect76Packed = rect68Packed; rect68Packed = tmpPacked;

        tmp = rect78X; rect78X = rect143X; rect143X = tmp;
        tmp = rect78Y; rect78Y = rect143Y; rect143Y = tmp;
        tmp = rect78W; rect78W = rect143W; rect143W = tmp;
        tmp = rect78H; rect78H = rect143H; rect143H = tmp;
        tmpPacked = rect78Packed; rect78Packed = rect143Packed; rect143Packed = tmpPacked;

        tmp = rect80X; rect80X = rect52X; rect52X = tmp;
        tmp = rect80Y; rect80Y = rect52Y; rect52Y = tmp;
        tmp = rect80W; rect80W = rect52W; rect52W = tmp;
        tmp = rect80H; rect80H = rect52H; rect52H = tmp;
        tmpPacked = rect80Packed; rect80Packed = rect52Packed; rect52Packed = tmpPacked;

        tmp = rect82X; rect82X = rect74X; rect74X = tmp;
        tmp = rect82Y; rect82Y = rect74Y; rect74Y = tmp;
        tmp = rect82W; rect82W = rect74W; rect74W = tmp;
        tmp = rect82H; rect82H = rect74H; rect74H = tmp;
        tmpPacked = rect82Packed; rect82Packed = rect74Packed; rect74Packed = tmpPacked;

        tmp = rect86X; rect86X = rect77X; rect77X = tmp;
        tmp = rect86Y; rect86Y = rect77Y; rect77Y = tmp;
        tmp = rect86W; rect86W = rect77W; rect77W = tmp;
        tmp = rect86H; rect86H = rect77H; rect77H = tmp;
        tmpPacked = rect86Packed; rect86Packed = rect77Packed; rect77Packed = tmpPacked;

        tmp = rect88X; rect88X = rect123X; rect123X = tmp;
        tmp = rect88Y; rect88Y = rect123Y; rect123Y = tmp;
        tmp = rect88W; rect88W = rect123W; rect123W = tmp;
        tmp = rect88H; rect88H = rect123H; rect123H = tmp;
        tmpPacked = rect88Packed; rect88Packed = rect123Packed; rect123Packed = tmpPacked;

        tmp = rect91X; rect91X = rect133X; rect133X = tmp;
        tmp = rect91Y; rect91Y = rect133Y; rect133Y = tmp;
        tmp = rect91W; rect91W = rect133W; rect133W = tmp;
        tmp = rect91H; rect91H = rect133H; rect133H = tmp;
        tmpPacked = rect91Packed; rect91Packed = rect133Packed; rect133Packed = tmpPacked;

        tmp = rect93X; rect93X = rect142X; rect142X = tmp;
        tmp = rect93Y; rect93Y = rect142Y; rect142Y = tmp;
        tmp = rect93W; rect93W = rect142W; rect142W = tmp;
        tmp = rect93H; rect93H = rect142H; rect142H = tmp;
        tmpPacked = rect93Packed; rect93Packed = rect142Packed; rect142Packed = tmpPacked;

        tmp = rect95X; rect95X = rect115X; rect115X = tmp;
        tmp = rect95Y; rect95Y = rect115Y; rect115Y = tmp;
        tmp = rect95W; rect95W = rect115W; rect115W = tmp;
        tmp = rect95H; rect95H = rect115H; rect115H = tmp;
        tmpPacked = rect95Packed; rect95Packed = rect115Packed; rect115Packed = tmpPacked;

        tmp = rect98X; rect98X = rect94X; rect94X = tmp;
        tmp = rect98Y; rect98Y = rect94Y; rect94Y = tmp;
        tmp = rect98W; rect98W = rect94W; rect94W = tmp;
        tmp = rect98H; rect98H = rect94H; rect94H = tmp;
        tmpPacked = rect98Packed; rect98Packed = rect94Packed; rect94Packed = tmpPacked;

        tmp = rect99X; rect99X = rect97X; rect97X = tmp;
        tmp = rect99Y; rect99Y = rect97Y; rect97Y = tmp;
        tmp = rect99W; rect99W = rect97W; rect97W = tmp;
        tmp = rect99H; rect99H = rect97H; rect97H = tmp;
        tmpPacked = rect99Packed; rect99Packed = rect97Packed; rect97Packed = tmpPacked;

        tmp = rect100X; rect100X = rect89X; rect89X = tmp;
        tmp = rect100Y; rect100Y = rect89Y; rect89Y = tmp;
        tmp = rect100W; rect100W = rect89W; rect89W = tmp;
        tmp = rect100H; rect100H = rect89H; rect89H = tmp;
        tmpPacked = rect100Packed; rect100Packed = rect89Packed; rect89Packed = tmpPacked;

        tmp = rect101X; rect101X = rect87X; rect87X = tmp;
        tmp = rect101Y; rect101Y = rect87Y; rect87Y = tmp;
        tmp = rect101W; rect101W = rect87W; rect87W = tmp;
        tmp = rect101H; rect101H = rect87H; rect87H = tmp;
        tmpPacked = rect101Packed; rect101Packed = rect87Packed; rect87Packed = tmpPacked;

        tmp = rect102X; rect102X = rect171X; rect171X = tmp;
        tmp = rect102Y; rect102Y = rect171Y; rect171Y = tmp;
        tmp = rect102W; rect102W = rect171W; rect171W = tmp;
        tmp = rect102H; rect102H = rect171H; rect171H = tmp;
        tmpPacked = rect102Packed; rect102Packed = rect171Packed; rect171Packed = tmpPacked;

        tmp = rect103X; rect103X = rect108X; rect108X = tmp;
        tmp = rect103Y; rect103Y = rect108Y; rect108Y = tmp;
        tmp = rect103W; rect103W = rect108W; rect108W = tmp;
        tmp = rect103H; rect103H = rect108H; rect108H = tmp;
        tmpPacked = rect103Packed; rect103Packed = rect108Packed; rect108Packed = tmpPacked;

        tmp = rect104X; rect104X = rect96X; rect96X = tmp;
        tmp = rect104Y; rect104Y = rect96Y; rect96Y = tmp;
        tmp = rect104W; rect104W = rect96W; rect96W = tmp;
        tmp = rect104H; rect104H = rect96H; rect96H = tmp;
        tmpPacked = rect104Packed; rect104Packed = rect96Packed; rect96Packed = tmpPacked;

        tmp = rect106X; rect106X = rect79X; rect79X = tmp;
        tmp = rect106Y; rect106Y = rect79Y; rect79Y = tmp;
        tmp = rect106W; rect106W = rect79W; rect79W = tmp;
        tmp = rect106H; rect106H = rect79H; rect79H = tmp;
        tmpPacked = rect106Packed; rect106Packed = rect79Packed; rect79Packed = tmpPacked;

        tmp = rect109X; rect109X = rect14X; rect14X = tmp;
        tmp = rect109Y; rect109Y = rect14Y; rect14Y = tmp;
        tmp = rect109W; rect109W = rect14W; rect14W = tmp;
        tmp = rect109H; rect109H = rect14H; rect14H = tmp;
        tmpPacked = rect109Packed; rect109Packed = rect14Packed; rect14Packed = tmpPacked;

        tmp = rect112X; rect112X = rect81X; rect81X = tmp;
        tmp = rect112Y; rect112Y = rect81Y; rect81Y = tmp;
        tmp = rect112W; rect112W = rect81W; rect81W = tmp;
        tmp = rect112H; rect112H = rect81H; rect81H = tmp;
        tmpPacked = rect112Packed; rect112Packed = rect81Packed; rect81Packed = tmpPacked;

        tmp = rect113X; rect113X = rect166X; rect166X = tmp;
        tmp = rect113Y; rect113Y = rect166Y; rect166Y = tmp;
        tmp = rect113W; rect113W = rect166W; rect166W = tmp;
        tmp = rect113H; rect113H = rect166H; rect166H = tmp;
        tmpPacked = rect113Packed; rect113Packed = rect166Packed; rect166Packed = tmpPacked;

        // rect114 at (5, 147) and rect6 at (4, 70), both 120 by 154. Their dependants rect112 and
        // rect81, rect35 and rect164, rect71 and rect27, rect12 and rect29, and rect167 and
        // rect120 are traded in their own groups.
        tmp = rect114X; rect114X = rect6X; rect6X = tmp;
        tmp = rect114Y; rect114Y = rect6Y; rect6Y = tmp;
        tmp = rect114W; rect114W = rect6W; rect6W = tmp;
        tmp = rect114H; rect114H = rect6H; rect6H = tmp;
        tmpPacked = rect114Packed; rect114Packed = rect6Packed; rect6Packed = tmpPacked;

        tmp = rect116X; rect116X = rect181X; rect181X = tmp;
        tmp = rect116Y; rect116Y = rect181Y; rect181Y = tmp;
        tmp = rect116W; rect116W = rect181W; rect181W = tmp;
        tmp = rect116H; rect116H = rect181H; rect181H = tmp;
        tmpPacked = rect116Packed; rect116Packed = rect181Packed; rect181Packed = tmpPacked;

        tmp = rect118X; rect118X = rect170X; rect170X = tmp;
        tmp = rect118Y; rect118Y = rect170Y; rect170Y = tmp;
        tmp = rect118W; rect118W = rect170W; rect170W = tmp;
        tmp = rect118H; rect118H = rect170H; rect170H = tmp;
        tmpPacked = rect118Packed; rect118Packed = rect170Packed; rect170Packed = tmpPacked;

        tmp = rect119X; rect119X = rect84X; rect84X = tmp;
        tmp = rect119Y; rect119Y = rect84Y; rect84Y = tmp;
        tmp = rect119W; rect119W = rect84W; rect84W = tmp;
        tmp = rect119H; rect119H = rect84H; rect84H = tmp;
        tmpPacked = rect119Packed; rect119Packed = rect84Packed; rect84Packed = tmpPacked;

        tmp = rect121X; rect121X = rect117X; rect117X = tmp;
        tmp = rect121Y; rect121Y = rect117Y; rect117Y = tmp;
        tmp = rect121W; rect121W = rect117W; rect117W = tmp;
        tmp = rect121H; rect121H = rect117H; rect117H = tmp;
        tmpPacked = rect121Packed; rect121Packed = rect117Packed; rect117Packed = tmpPacked;

        tmp = rect124X; rect124X = rect111X; rect111X = tmp;
        tmp = rect124Y; rect124Y = rect111Y; rect111Y = tmp;
        tmp = rect124W; rect124W = rect111W; rect111W = tmp;
        tmp = rect124H; rect124H = rect111H; rect111H = tmp;
        tmpPacked = rect124Packed; rect124Packed = rect111Packed; rect111Packed = tmpPacked;

        tmp = rect125X; rect125X = rect153X; rect153X = tmp;
        tmp = rect125Y; rect125Y = rect153Y; rect153Y = tmp;
        tmp = rect125W; rect125W = rect153W; rect153W = tmp;
        tmp = rect125H; rect125H = rect153H; rect153H = tmp;
        tmpPacked = rect125Packed; rect125Packed = rect153Packed; rect153Packed = tmpPacked;

        tmp = rect129X; rect129X = rect128X; rect128X = tmp;
        tmp = rect129Y; rect129Y = rect128Y; rect128Y = tmp;
        tmp = rect129W; rect129W = rect128W; rect128W = tmp;
        tmp = rect129H; rect129H = rect128H; rect128H = tmp;
        tmpPacked = rect129Packed; rect129Packed = rect128Packed; rect128Packed = tmpPacked;

        tmp = rect130X; rect130X = rect85X; rect85X = tmp;
        tmp = rect130Y; rect130Y = rect85Y; rect85Y = tmp;
        tmp = rect130W; rect130W = rect85W; rect85W = tmp;
        tmp = rect130H; rect130H = rect85H; rect85H = tmp;
        tmpPacked = rect130Packed; rect130Packed = rect85Packed; rect85Packed = tmpPacked;

        tmp = rect131X; rect131X = rect168X; rect168X = tmp;
        tmp = rect131Y; rect131Y = rect168Y; rect168Y = tmp;
        tmp = rect131W; rect131W = rect168W; rect168W = tmp;
        tmp = rect131H; rect131H = rect168H; rect168H = tmp;
        tmpPacked = rect131Packed; rect131Packed = rect168Packed; rect168Packed = tmpPacked;

        tmp = rect134X; rect134X = rect127X; rect127X = tmp;
        tmp = rect134Y; rect134Y = rect127Y; rect127Y = tmp;
        tmp = rect134W; rect134W = rect127W; rect127W = tmp;
        tmp = rect134H; rect134H = rect127H; rect127H = tmp;
        tmpPacked = rect134Packed; rect134Packed = rect127Packed; rect127Packed = tmpPacked;

        tmp = rect136X; rect136X = rect110X; rect110X = tmp;
        tmp = rect136Y; rect136Y = rect110Y; rect110Y = tmp;
        tmp = rect136W; rect136W = rect110W; rect110W = tmp;
        tmp = rect136H; rect136H = rect110H; rect110H = tmp;
        tmpPacked = rect136Packed; rect136Packed = rect110Packed; rect110Packed = tmpPacked;

        // The 15-wide strip rect137 at X 225 trades with the 11-wide rect31 at X 299, so this
        // box's width differs between the two orientations.
        tmp = rect137X; rect137X = rect31X; rect31X = tmp;
        tmp = rect137Y; rect137Y = rect31Y; rect31Y = tmp;
        tmp = rect137W; rect137W = rect31W; rect31W = tmp;
        tmp = rect137H; rect137H = rect31H; rect31H = tmp;
        tmpPacked = rect137Packed; rect137Packed = rect31Packed; rect31Packed = tmpPacked;

        tmp = rect139X; rect139X = rect9X; rect9X = tmp;
        tmp = rect139Y; rect139Y = rect9Y; rect9Y = tmp;
        tmp = rect139W; rect139W = rect9W; rect9W = tmp;
        tmp = rect139H; rect139H = rect9H; rect9H = tmp;
        tmpPacked = rect139Packed; rect139Packed = rect9Packed; rect9Packed = tmpPacked;

        tmp = rect140X; rect140X = rect126X; rect126X = tmp;
        tmp = rect140Y; rect140Y = rect126Y; rect126Y = tmp;
        tmp = rect140W; rect140W = rect126W; rect126W = tmp;
        tmp = rect140H; rect140H = rect126H; rect126H = tmp;
        tmpPacked = rect140Packed; rect140Packed = rect126Packed; rect126Packed = tmpPacked;

        tmp = rect144X; rect144X = rect13X; rect13X = tmp;
        tmp = rect144Y; rect144Y = rect13Y; rect13Y = tmp;
        tmp = rect144W; rect144W = rect13W; rect13W = tmp;
        tmp = rect144H; rect144H = rect13H; rect13H = tmp;
        tmpPacked = rect144Packed; rect144Packed = rect13Packed; rect13Packed = tmpPacked;

        tmp = rect146X; rect146X = rect26X; rect26X = tmp;
        tmp = rect146Y; rect146Y = rect26Y; rect26Y = tmp;
        tmp = rect146W; rect146W = rect26W; rect26W = tmp;
        tmp = rect146H; rect146H = rect26H; rect26H = tmp;
        tmpPacked = rect146Packed; rect146Packed = rect26Packed; rect26Packed = tmpPacked;

        tmp = rect147X; rect147X = rect141X; rect141X = tmp;
        tmp = rect147Y; rect147Y = rect141Y; rect141Y = tmp;
        tmp = rect147W; rect147W = rect141W; rect141W = tmp;
        tmp = rect147H; rect147H = rect141H; rect141H = tmp;
        tmpPacked = rect147Packed; rect147Packed = rect141Packed; rect141Packed = tmpPacked;

        tmp = rect148X; rect148X = rect8X; rect8X = tmp;
        tmp = rect148Y; rect148Y = rect8Y; rect8Y = tmp;
        tmp = rect148W; rect148W = rect8W; rect8W = tmp;
        tmp = rect148H; rect148H = rect8H; rect8H = tmp;
        tmpPacked = rect148Packed; rect148Packed = rect8Packed; rect8Packed = tmpPacked;

        tmp = rect150X; rect150X = rect11X; rect11X = tmp;
        tmp = rect150Y; rect150Y = rect11Y; rect11Y = tmp;
        tmp = rect150W; rect150W = rect11W; rect11W = tmp;
        tmp = rect150H; rect150H = rect11H; rect11H = tmp;
        tmpPacked = rect150Packed; rect150Packed = rect11Packed; rect11Packed = tmpPacked;

        tmp = rect151X; rect151X = rect189X; rect189X = tmp;
        tmp = rect151Y; rect151Y = rect189Y; rect189Y = tmp;
        tmp = rect151W; rect151W = rect189W; rect189W = tmp;
        tmp = rect151H; rect151H = rect189H; rect189H = tmp;
        tmpPacked = rect151Packed; rect151Packed = rect189Packed; rect189Packed = tmpPacked;

        tmp = rect152X; rect152X = rect160X; rect160X = tmp;
        tmp = rect152Y; rect152Y = rect160Y; rect160Y = tmp;
        tmp = rect152W; rect152W = rect160W; rect160W = tmp;
        tmp = rect152H; rect152H = rect160H; rect160H = tmp;
        tmpPacked = rect152Packed; rect152Packed = rect160Packed; rect160Packed = tmpPacked;

        tmp = rect154X; rect154X = rect145X; rect145X = tmp;
        tmp = rect154Y; rect154Y = rect145Y; rect145Y = tmp;
        tmp = rect154W; rect154W = rect145W; rect145W = tmp;
        tmp = rect154H; rect154H = rect145H; rect145H = tmp;
        tmpPacked = rect154Packed; rect154Packed = rect145Packed; rect145Packed = tmpPacked;

        tmp = rect155X; rect155X = rect190X; rect190X = tmp;
        tmp = rect155Y; rect155Y = rect190Y; rect190Y = tmp;
        tmp = rect155W; rect155W = rect190W; rect190W = tmp;
        tmp = rect155H; rect155H = rect190H; rect190H = tmp;
        tmpPacked = rect155Packed; rect155Packed = rect190Packed; rect190Packed = tmpPacked;

        tmp = rect156X; rect156X = rect138X; rect138X = tmp;
        tmp = rect156Y; rect156Y = rect138Y; rect138Y = tmp;
        tmp = rect156W; rect156W = rect138W; rect138W = tmp;
        tmp = rect156H; rect156H = rect138H; rect138H = tmp;
        tmpPacked = rect156Packed; rect156Packed = rect138Packed; rect138Packed = tmpPacked;

        tmp = rect157X; rect157X = rect135X; rect135X = tmp;
        tmp = rect157Y; rect157Y = rect135Y; rect135Y = tmp;
        tmp = rect157W; rect157W = rect135W; rect135W = tmp;
        tmp = rect157H; rect157H = rect135H; rect135H = tmp;
        tmpPacked = rect157Packed; rect157Packed = rect135Packed; rect135Packed = tmpPacked;

        tmp = rect158X; rect158X = rect182X; rect182X = tmp;
        tmp = rect158Y; rect158Y = rect182Y; rect182Y = tmp;
        tmp = rect158W; rect158W = rect182W; rect182W = tmp;
        tmp = rect158H; rect158H = rect182H; rect182H = tmp;
        tmpPacked = rect158Packed; rect158Packed = rect182Packed; rect182Packed = tmpPacked;

        tmp = rect159X; rect159X = rect42X; rect42X = tmp;
        tmp = rect159Y; rect159Y = rect42Y; rect42Y = tmp;
        tmp = rect159W; rect159W = rect42W; rect42W = tmp;
        tmp = rect159H; rect159H = rect42H; rect42H = tmp;
        tmpPacked = rect159Packed; rect159Packed = rect42Packed; rect42Packed = tmpPacked;

        tmp = rect167X; rect167X = rect120X; rect120X = tmp;
        tmp = rect167Y; rect167Y = rect120Y; rect120Y = tmp;
        tmp = rect167W; rect167W = rect120W; rect120W = tmp;
        tmp = rect167H; rect167H = rect120H; rect120H = tmp;
        tmpPacked = rect167Packed; rect167Packed = rect120Packed; rect120Packed = tmpPacked;

        // rect40 as computed is 0 by 0 at the root's corner; rect169 is 9 by 40, so this exchange
        // changes both the size and the position.
        tmp = rect169X; rect169X = rect40X; rect40X = tmp;
        tmp = rect169Y; rect169Y = rect40Y; rect40Y = tmp;
        tmp = rect169W; rect169W = rect40W; rect40W = tmp;
        tmp = rect169H; rect169H = rect40H; rect40H = tmp;
        tmpPacked = rect169Packed; rect169Packed = rect40Packed; rect40Packed = tmpPacked;

        tmp = rect173X; rect173X = rect162X; rect162X = tmp;
        tmp = rect173Y; rect173Y = rect162Y; rect162Y = tmp;
        tmp = rect173W; rect173W = rect162W; rect162W = tmp;
        tmp = rect173H; rect173H = rect162H; rect162H = tmp;
        tmpPacked = rect173Packed; rect173Packed = rect162Packed; rect162Packed = tmpPacked;

        tmp = rect175X; rect175X = rect24X; rect24X = tmp;
        tmp = rect175Y; rect175Y = rect24Y; rect24Y = tmp;
        tmp = rect175W; rect175W = rect24W; rect24W = tmp;
        tmp = rect175H; rect175H = rect24H; rect24H = tmp;
        tmpPacked = rect175Packed; rect175Packed = rect24Packed; rect24Packed = tmpPacked;

        tmp = rect176X; rect176X = rect149X; rect149X = tmp;
        tmp = rect176Y; rect176Y = rect149Y; rect149Y = tmp;
        tmp = rect176W; rect176W = rect149W; rect149W = tmp;
        tmp = rect176H; rect176H = rect149H; rect149H = tmp;
        tmpPacked = rect176Packed; rect176Packed = rect149Packed; rect149Packed = tmpPacked;

        tmp = rect177X; rect177X = rect63X; rect63X = tmp;
        tmp = rect177Y; rect177Y = rect63Y; rect63Y = tmp;
        tmp = rect177W; rect177W = rect63W; rect63W = tmp;
        tmp = rect177H; rect177H = rect63H; rect63H = tmp;
        tmpPacked = rect177Packed; rect177Packed = rect63Packed; rect63Packed = tmpPacked;

        tmp = rect180X; rect180X = rect37X; rect37X = tmp;
        tmp = rect180Y; rect180Y = rect37Y; rect37Y = tmp;
        tmp = rect180W; rect180W = rect37W; rect37W = tmp;
        tmp = rect180H; rect180H = rect37H; rect37H = tmp;
        tmpPacked = rect180Packed; rect180Packed = rect37Packed; rect37Packed = tmpPacked;

        tmp = rect183X; rect183X = rect132X; rect132X = tmp;
        tmp = rect183Y; rect183Y = rect132Y; rect132Y = tmp;
        tmp = rect183W; rect183W = rect132W; rect132W = tmp;
        tmp = rect183H; rect183H = rect132H; rect132H = tmp;
        tmpPacked = rect183Packed; rect183Packed = rect132Packed; rect132Packed = tmpPacked;

        // rect184 (25, 19, 190, 98) trades with rect178 (46, 15, 228, 75). Their dependants rect4
        // and rect163, rect146 and rect26, rect49 and rect44, rect119 and rect84, rect180 and
        // rect37, rect38 and rect10, rect75 and rect83, rect109 and rect14, and rect101 and rect87
        // are traded in their own groups.
        tmp = rect184X; rect184X = rect178X; rect178X = tmp;
        tmp = rect184Y; rect184Y = rect178Y; rect178Y = tmp;
        tmp = rect184W; rect184W = rect178W; rect178W = tmp;
        tmp = rect184H; rect184H = rect178H; rect178H = tmp;
        tmpPacked = rect184Packed; rect184Packed = rect178Packed; rect178Packed = tmpPacked;

        tmp = rect185X; rect185X = rect191X; rect191X = tmp;
        tmp = rect185Y; rect185Y = rect191Y; rect191Y = tmp;
        tmp = rect185W; rect185W = rect191W; rect191W = tmp;
        tmp = rect185H; rect185H = rect191H; rect191H = tmp;
        tmpPacked = rect185Packed; rect185Packed = rect191Packed; rect191Packed = tmpPacked;

        tmp = rect186X; rect186X = rect179X; rect179X = tmp;
        tmp = rect186Y; rect186Y = rect179Y; rect179Y = tmp;
        tmp = rect186W; rect186W = rect179W; rect179W = tmp;
        tmp = rect186H; rect186H = rect179H; rect179H = tmp;
        tmpPacked = rect186Packed; rect186Packed = rect179Packed; rect179Packed = tmpPacked;

        // Last pair: the 96-wide left columns rect187 at (0, 110) and rect45 at (80, 27). A packed
        // value copied before the call still describes the box from before the exchange.
        tmp = rect187X; rect187X = rect45X; rect45X = tmp;
        tmp = rect187Y; rect187Y = rect45Y; rect45Y = tmp;
        tmp = rect187W; rect187W = rect45W; rect45W = tmp;
        tmp = rect187H; rect187H = rect45H; rect45H = tmp;
        tmpPacked = rect187Packed; rect187Packed = rect45Packed; rect45Packed = tmpPacked;

        // Two calls in a row restore every field and both ScreenSize dimensions to where they
        // started.
        rotated = !rotated;
    }

    static {
        // Runs when the class is initialized, so ScreenSize.width and ScreenSize.height must already
        // hold the screen size when LayoutRects is first used.
        // The boxes under rect30 are laid out for a landscape screen and those under rotatedRoot
        // for a portrait one, while the unrotated state the program starts in is the portrait
        // layout (soft-key labels along the bottom). So the sets are computed with the screen turned and
        // then turned back: the portrait set comes to stand in the current fields, and rect30
        // matches ScreenSize again.
        toggleOrientation();
        // ScreenSize is exchanged at this point, so the screen given at load is read back as
        // rotatedWidth and rotatedHeight for the rotatedRoot set, and the turned sizes build the
        // rect30 set. With 240 by 320 at load, rect30 comes out 320 by 240.
        initLayouts();
        // The exchange before initLayouts moved only zeros between box fields, since none had been
        // assigned yet. This one moves the computed values, placing the set built from the
        // load-time screen under the rect30-side names and restoring ScreenSize to its load-time
        // sizes.
        toggleOrientation();
        // The two toggles have already returned rotated to false; this assignment states the
        // starting value directly. As long as only toggleOrientation changes these fields, rotated
        // is true exactly when each field holds the value its own block in initLayouts computed.
        rotated = false;
    }

}
