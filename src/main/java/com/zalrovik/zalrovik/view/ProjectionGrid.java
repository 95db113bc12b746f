/*
 * Feeds a scrollable grid of sports projections: row 0 is a group header, row 1 is a column
 * subheader, and each later row shows one Projection from the list the caller passes in. The
 * public active* fields and screenIndex choose the layouts and columns. getView picks the layouts
 * and sets maxScreenIndex, while three parallel lookups give each column's label, the player's
 * value and the property name that sorting reads by reflection. Tapping a subheader column sorts
 * the shared list in place; the header's arrow buttons step screenIndex. Both then call
 * notifyDataSetChanged, so every row is rebuilt for the new state.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.model.Projection;
import com.zalrovik.zalrovik.model.Projection.ProjectionPlatform;
import com.zalrovik.zalrovik.model.Projection.ProjectionPosition;
import com.zalrovik.zalrovik.model.Projection.ProjectionScope;
import com.zalrovik.zalrovik.model.ProjectionMLB;
import com.zalrovik.zalrovik.model.ProjectionNBA;
import com.zalrovik.zalrovik.model.ProjectionNFL;
import com.zalrovik.zalrovik.model.ProjectionNHL;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * As a BaseAdapter subclass it answers getCount, getItemViewType and getView for each visible row.
 * No row keeps state of its own; each call recomputes everything from the fields below.
 */
public class ProjectionGrid extends BaseAdapter {
    private Context mContext;
    /**
     * The constructor stores the caller's list reference, so sortByColumn's in-place
     * Collections.sort reorders the caller's list too; row positions from 2 onward index it with
     * an offset of 2.
     */
    private ArrayList<Projection> projections;

    /**
     * Index of the horizontal page of columns now shown, starting at 0. Every string table below
     * is indexed by it, so it must stay between 0 and the current state's maxScreenIndex or those
     * lookups throw ArrayIndexOutOfBoundsException. Inside this class only updateScreenIndex
     * changes it, and only within those bounds.
     */
    public int screenIndex = 0;
    /**
     * Highest valid screenIndex for the current sport, scope and position. getView resets it and
     * sets it again on every call, and the header arrows and updateScreenIndex read whatever the
     * latest call left.
     */
    private int maxScreenIndex = 0;
    /**
     * The column the list is sorted by: x holds the screenIndex and y the column position it was
     * chosen on (1 to 6 from the subheader, 0 at start). The subheader bolds the matching column,
     * and a tap on that same column does nothing.
     */
    public Point sortIdx = new Point(0, 0);

    /**
     * activeSport and activeScope are switched on by every lookup, so they must be set before the
     * adapter is drawn or sorted, or the switch throws NullPointerException; activePosition is
     * read in the NHL, MLB and NFL branches. activePlatform is only compared by == against one
     * platform constant, so any other value, null included, selects dkStrings.
     */
    public Projection.ProjectionPlatform activePlatform;
    public Projection.ProjectionScope activeScope;
    public Projection.ProjectionSport activeSport;
    public Projection.ProjectionPosition activePosition;

    /**
     * Property names for the columns of the current screen, parallel to the subheader labels. They
     * are refreshed whenever the subheader row is built and by initialSort, and read by
     * sortByColumn when a column is tapped.
     */
    private String[] sortingProperties;

    /**
     * Keeps the context, used for inflating layouts and reading colors, and the list by reference.
     * No active* field is set here, so the caller fills them in before the grid draws or
     * initialSort runs.
     */
    public ProjectionGrid(Context context, ArrayList<Projection> projections) {
        this.mContext = context;
        this.projections = projections;
    }

    @Override
    public int getCount() {
        // An empty list still yields 2 rows, the header and subheader, so the column labels and
        // arrows stay visible with no players.
        return projections.size()+2; // First 2 rows are just headers
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects; getView reads the projection list directly using position -
        // 2.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0, 1 and 2), since an AdapterView
        // expects view types in the range 0 to count - 1.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 maps to type 2 (group header), position 1 to type 1 (column subheader), and
        // positions 2 onward to type 0 (player row); getView switches on these numbers.
        if (position > 1) {
            return 0;
        } else if (position == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    // Builds the header, subheader or player row for the given position
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never read; each call inflates a new view, so a row never carries
        // typeface, listener or visibility changes from an earlier binding.
        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridProjectionView;
        int itemViewType = this.getItemViewType(position);

        // These ids start at 0 and every sport branch sets all three. When activeSport is NFL,
        // activePosition must match one of that switch's cases, or the ids stay 0 and inflate has
        // no layout to load.
        int subHeaderLayout = 0, headerLayout = 0, columnLayout = 0;
        // Reset before the branches because some of them never assign it: the NBA branch for
        // scopes other than DAY, and the MLB pitcher branches for WEEK and later scopes. For
        // those, 0 means a single screen.
        maxScreenIndex = 0;
        // Placeholder returned only if itemViewType fell outside 0 to 2, which getItemViewType
        // does not produce.
        gridProjectionView = new View(this.mContext);

        // Setup headers and columns
        switch (activeSport) {
            // On DAY there are two screens: screen 0 uses the one-five header over six value
            // columns, and any higher screenIndex uses the three-column layout. Other scopes get
            // one five-column screen.
            case NBA:
                if (activeScope == ProjectionScope.DAY) {
                    if (screenIndex == 0) {
                        subHeaderLayout = R.layout.projection_one_five_subheader_view;
                        headerLayout = R.layout.projection_one_five_header_view;
                        columnLayout = R.layout.projection_six_column_view;
                    } else {
                        subHeaderLayout = R.layout.projection_three_subheader_view;
                        headerLayout = R.layout.projection_three_header_view;
                        columnLayout = R.layout.projection_three_column_view;
                    }
                    // Two DAY screens, matching the two-entry DAY tables in the trailing switches
                    // of the three string lookups.
                    maxScreenIndex = 1;
                } else { // weekly/season stats
                    subHeaderLayout = R.layout.projection_five_subheader_view;
                    headerLayout = R.layout.projection_five_header_view;
                    columnLayout = R.layout.projection_five_column_view;
                }
                break;
            case NHL:
                switch (activeScope) {
                    case DAY:
                        // Goalies and skaters both get three DAY screens. They differ only on
                        // screen 1: four columns for goalies against six for skaters, matching the
                        // 4 and 6 stat labels in getSubHeaderStringsForPlayer.
                        if (activePosition.equals(ProjectionPosition.NHL_GOALIE)) { // goalie layout
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_two_three_subheader_view;
                                headerLayout = R.layout.projection_two_three_header_view;
                                columnLayout = R.layout.projection_five_column_view;
                            } else if (screenIndex == 1) {
                                subHeaderLayout = R.layout.projection_four_subheader_view;
                                headerLayout = R.layout.projection_four_header_view;
                                columnLayout = R.layout.projection_four_column_view;
                            }else {
                                subHeaderLayout = R.layout.projection_three_subheader_view;
                                headerLayout = R.layout.projection_three_header_view;
                                columnLayout = R.layout.projection_three_column_view;
                            }
                            maxScreenIndex = 2;
                        } else {
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_two_three_subheader_view;
                                headerLayout = R.layout.projection_two_three_header_view;
                                columnLayout = R.layout.projection_five_column_view;
                            } else if (screenIndex == 1) {
                                subHeaderLayout = R.layout.projection_six_subheader_view;
                                headerLayout = R.layout.projection_six_header_view;
                                columnLayout = R.layout.projection_six_column_view;
                            }else {
                                subHeaderLayout = R.layout.projection_three_subheader_view;
                                headerLayout = R.layout.projection_three_header_view;
                                columnLayout = R.layout.projection_three_column_view;
                            }
                            maxScreenIndex = 2;
                        }
                        break;
                    default: // weekly and season stats share a layout
                        // Two screens for any scope other than DAY: three stat columns first, then
                        // four for goalies or six for skaters.
                        if (activePosition.equals(ProjectionPosition.NHL_GOALIE)) {
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_three_subheader_view;
                                headerLayout = R.layout.projection_three_header_view;
                                columnLayout = R.layout.projection_three_column_view;
                            } else {
                                subHeaderLayout = R.layout.projection_four_subheader_view;
                                headerLayout = R.layout.projection_four_header_view;
                                columnLayout = R.layout.projection_four_column_view;
                            }
                            maxScreenIndex = 1;
                        } else {
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_three_subheader_view;
                                headerLayout = R.layout.projection_three_header_view;
                                columnLayout = R.layout.projection_three_column_view;
                            } else {
                                subHeaderLayout = R.layout.projection_six_subheader_view;
                                headerLayout = R.layout.projection_six_header_view;
                                columnLayout = R.layout.projection_six_column_view;
                            }
                            maxScreenIndex = 1;
                        }
                        break;
                }
                break;
            case MLB:
                switch (activeScope) {
                    case DAY:
                        // MLB_STARTERS and MLB_RELIEVERS share layouts, with the opponent plus
                        // four pitching stats on screen 0 and the three platform columns on screen
                        // 1. Every other position is treated as a hitter with three screens.
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS) || activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) {
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_one_four_subheader_view;
                                headerLayout = R.layout.projection_one_four_header_view;
                                columnLayout = R.layout.projection_five_column_view;
                            } else {
                                subHeaderLayout = R.layout.projection_three_subheader_view;
                                headerLayout = R.layout.projection_three_header_view;
                                columnLayout = R.layout.projection_three_column_view;
                            }
                            maxScreenIndex = 1;
                        } else {
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_one_five_subheader_view;
                                headerLayout = R.layout.projection_one_five_header_view;
                                columnLayout = R.layout.projection_six_column_view;
                            } else if (screenIndex == 1) {
                                subHeaderLayout = R.layout.projection_six_subheader_view;
                                headerLayout = R.layout.projection_six_header_view;
                                columnLayout = R.layout.projection_six_column_view;
                            }else {
                                subHeaderLayout = R.layout.projection_three_subheader_view;
                                headerLayout = R.layout.projection_three_header_view;
                                columnLayout = R.layout.projection_three_column_view;
                            }
                            maxScreenIndex = 2;
                        }
                        break;
                    case WEEK:
                        // Weekly pitchers fit on one screen, so maxScreenIndex stays 0 and
                        // screenIndex is not consulted. Hitters get five counting stats, then four
                        // rate stats.
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS) || activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) {
                            subHeaderLayout = R.layout.projection_five_subheader_view;
                            headerLayout = R.layout.projection_five_header_view;
                            columnLayout = R.layout.projection_five_column_view;
                        } else {
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_five_subheader_view;
                                headerLayout = R.layout.projection_five_header_view;
                                columnLayout = R.layout.projection_five_column_view;
                            } else {
                                subHeaderLayout = R.layout.projection_four_subheader_view;
                                headerLayout = R.layout.projection_four_header_view;
                                columnLayout = R.layout.projection_four_column_view;
                            }
                            maxScreenIndex = 1;
                        }
                        break;
                    default:
                        // For scopes other than DAY and WEEK, pitchers get one six-column screen
                        // whose last column is fireRating. Hitters get six columns, also ending in
                        // fireRating, and then four.
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS) || activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) {
                            subHeaderLayout = R.layout.projection_six_subheader_view;
                            headerLayout = R.layout.projection_six_header_view;
                            columnLayout = R.layout.projection_six_column_view;
                        } else {
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_six_subheader_view;
                                headerLayout = R.layout.projection_six_header_view;
                                columnLayout = R.layout.projection_six_column_view;
                            } else {
                                subHeaderLayout = R.layout.projection_four_subheader_view;
                                headerLayout = R.layout.projection_four_header_view;
                                columnLayout = R.layout.projection_four_column_view;
                            }
                            maxScreenIndex = 1;
                        }
                        break;
                }
                break;
            case NFL:
                // NFL switches on position first and scope second. WEEK adds opponent columns and
                // a final platform screen, so its maxScreenIndex is larger than for other scopes.
                switch (activePosition) {
                    case NFL_ALL:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_two_two_one_subheader;
                                headerLayout = R.layout.projection_two_two_one_header;
                                columnLayout = R.layout.projection_five_column_view;
                            } else {
                                subHeaderLayout = R.layout.projection_three_one_subheader;
                                headerLayout = R.layout.projection_three_one_header;
                                columnLayout = R.layout.projection_four_column_view;
                            }
                            // Five WEEK screens (0 to 4). Screen 0 shows opponent, ranks and
                            // fantasy points in five columns. Screens 1 to 4 use the three-one
                            // layout with four value columns each, for pass, rush, receiving and
                            // platform values.
                            maxScreenIndex = 4;
                        } else {
                            if (screenIndex == 0) {
                                subHeaderLayout = R.layout.projection_two_one_subheader;
                                headerLayout = R.layout.projection_two_one_header;
                                columnLayout = R.layout.projection_three_column_view;
                            }  else {
                                subHeaderLayout = R.layout.projection_three_one_subheader;
                                headerLayout = R.layout.projection_three_one_header;
                                columnLayout = R.layout.projection_four_column_view;
                            }
                            maxScreenIndex = 3;
                        }
                        break;
                    case NFL_QB:
                    case NFL_RB:
                    case NFL_WR:
                    case NFL_TE:
                    case NFL_FLEX:
                        if (screenIndex == 0) {
                            if (activeScope.equals(ProjectionScope.WEEK)) {
                                subHeaderLayout = R.layout.projection_two_one_one_subheader;
                                headerLayout = R.layout.projection_two_one_one_header;
                                columnLayout = R.layout.projection_four_column_view;
                            } else {
                                subHeaderLayout = R.layout.projection_one_three_one_subheader;
                                headerLayout = R.layout.projection_one_three_one_header;
                                columnLayout = R.layout.projection_five_column_view;
                            }
                        } else {
                            subHeaderLayout = R.layout.projection_three_one_subheader;
                            headerLayout = R.layout.projection_three_one_header;
                            columnLayout = R.layout.projection_four_column_view;
                        }
                        // One branch serves QB, RB, WR, TE and FLEX, so screen 1 and above always
                        // use the three-one layout. The WEEK value 3 gives four screens and other
                        // scopes two, matching the string tables for QB and for the other four
                        // positions.
                        maxScreenIndex = activeScope.equals(ProjectionScope.WEEK) ? 3 : 1;
                        break;
                    case NFL_K:
                        if (screenIndex == 0) {
                            if (activeScope.equals(ProjectionScope.WEEK)) {
                                subHeaderLayout = R.layout.projection_two_one_one_subheader;
                                headerLayout = R.layout.projection_two_one_one_header;
                                columnLayout = R.layout.projection_four_column_view;
                            } else {
                                subHeaderLayout = R.layout.projection_one_three_one_subheader;
                                headerLayout = R.layout.projection_one_three_one_header;
                                columnLayout = R.layout.projection_five_column_view;
                            }
                        } else {
                            subHeaderLayout = R.layout.projection_three_one_subheader;
                            headerLayout = R.layout.projection_three_one_header;
                            columnLayout = R.layout.projection_four_column_view;
                        }
                        // Kickers get three WEEK screens but only one otherwise; that is why the
                        // non-WEEK kicker entries in the lookups are single arrays returned
                        // without indexing.
                        maxScreenIndex = activeScope.equals(ProjectionScope.WEEK) ? 2 : 0;
                        break;
                    case NFL_DST:
                        if (screenIndex == 0) {
                            if (activeScope.equals(ProjectionScope.WEEK)) {
                                subHeaderLayout = R.layout.projection_one_two_one_subheader;
                                headerLayout = R.layout.projection_one_two_one_header;
                                columnLayout = R.layout.projection_four_column_view;
                            } else {
                                subHeaderLayout = R.layout.projection_two_one_subheader;
                                headerLayout = R.layout.projection_two_one_header;
                                columnLayout = R.layout.projection_three_column_view;
                            }
                        } else if (screenIndex == 1) {
                            subHeaderLayout = R.layout.projection_four_one_subheader;
                            headerLayout = R.layout.projection_four_one_header;
                            columnLayout = R.layout.projection_five_column_view;
                        } else {
                            subHeaderLayout = R.layout.projection_three_one_subheader;
                            headerLayout = R.layout.projection_three_one_header;
                            columnLayout = R.layout.projection_four_column_view;
                        }
                        // Screen 1 is the only four-one layout, five columns for dstSacks,
                        // dstInts, dstFumbles, dstTDs and fantasyPoints. WEEK adds a third screen
                        // for the platform columns.
                        maxScreenIndex = activeScope.equals(ProjectionScope.WEEK) ? 2 : 1;
                        break;
                    case NFL_IDP:
                        subHeaderLayout = R.layout.projection_five_subheader_view;
                        headerLayout = R.layout.projection_five_header_view;
                        columnLayout = R.layout.projection_five_column_view;
                        // A single five-column screen of idp* values, with maxScreenIndex set to 0
                        // explicitly.
                        maxScreenIndex = 0;
                        break;
                }
                break;
        }

        switch (itemViewType) {
            case 0: // normal row
                // A null parent makes inflate return the layout's root view unattached; the grid
                // attaches whatever getView returns.
                gridProjectionView = inflater.inflate(columnLayout, null);
                break;
            case 1: // subheader row
                gridProjectionView = inflater.inflate(subHeaderLayout, null);
                break;
            case 2: // header row
                gridProjectionView = inflater.inflate(headerLayout, null);
                break;
        }

        if (itemViewType == 0) { // normal columns
            // findViewById returns null for any id a layout lacks, and setTextIfNonNull skips null
            // views, so the same seven lookups serve every column layout.
            GothamTextView playerView = (GothamTextView) gridProjectionView.findViewById(R.id.player_text);
            GothamTextView firstColText = (GothamTextView) gridProjectionView.findViewById(R.id.first_col_text);
            GothamTextView secondColText = (GothamTextView) gridProjectionView.findViewById(R.id.second_col_text);
            GothamTextView thirdColText = (GothamTextView) gridProjectionView.findViewById(R.id.third_col_text);
            GothamTextView fourthColText = (GothamTextView) gridProjectionView.findViewById(R.id.fourth_col_text);
            GothamTextView fifthColText = (GothamTextView) gridProjectionView.findViewById(R.id.fifth_col_text);
            GothamTextView sixthColText = (GothamTextView) gridProjectionView.findViewById(R.id.sixth_col_text);

            // Player rows start at position 2, so the first player (even position) is white and
            // the second gray, and so on.
            if (position % 2 == 1) { // Alternate row backgrounds
                gridProjectionView.setBackgroundColor(mContext.getResources().getColor(R.color.grayEE));
            } else {
                gridProjectionView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }

            Projection curPlayer = this.projections.get(position - 2); // Account for the 2 header rows
            // Entry 0 of the returned array is the name for player_text, and entries 1 to 6 fill
            // the value columns; an array shorter than 7 leaves the later columns as inflated.
            String[] projStrings = getProjectionStringsForPlayer(curPlayer);
            setTextIfNonNull(playerView, projStrings, 0);
            setTextIfNonNull(firstColText, projStrings, 1);
            setTextIfNonNull(secondColText, projStrings, 2);
            setTextIfNonNull(thirdColText, projStrings, 3);
            setTextIfNonNull(fourthColText, projStrings, 4);
            setTextIfNonNull(fifthColText, projStrings, 5);
            setTextIfNonNull(sixthColText, projStrings, 6);
        } else if (itemViewType == 1) { // Subheader with sortable columns
            GothamTextView playerView = (GothamTextView) gridProjectionView.findViewById(R.id.player_text);
            GothamTextView firstColText = (GothamTextView) gridProjectionView.findViewById(R.id.first_col_text);
            GothamTextView secondColText = (GothamTextView) gridProjectionView.findViewById(R.id.second_col_text);
            GothamTextView thirdColText = (GothamTextView) gridProjectionView.findViewById(R.id.third_col_text);
            GothamTextView fourthColText = (GothamTextView) gridProjectionView.findViewById(R.id.fourth_col_text);
            GothamTextView fifthColText = (GothamTextView) gridProjectionView.findViewById(R.id.fifth_col_text);
            GothamTextView sixthColText = (GothamTextView) gridProjectionView.findViewById(R.id.sixth_col_text);

            gridProjectionView.setBackgroundColor(mContext.getResources().getColor(R.color.grayEE));
            // The labels come from the same sport, scope, position and screen as the row layouts,
            // so label i sits above value i in every player row.
            String[] subStrings = getSubHeaderStringsForPlayer();

            // Set up the sorting categories
            sortingProperties = getSortingCategories();

            // Because sortingProperties was refreshed just before this for the screen being built,
            // a later tap sorts by the property that matches the label the user sees.
            setTextIfNonNull(playerView, subStrings, 0);
            setTextIfNonNull(firstColText, subStrings, 1);
            // Only columns 1 to 6 get sort listeners, so the player column at index 0 is not
            // tappable. The int passed is the same index used into subStrings and
            // sortingProperties.
            setSortListenerIfNonNull(firstColText, 1);
            setTextIfNonNull(secondColText, subStrings, 2);
            setSortListenerIfNonNull(secondColText, 2);
            setTextIfNonNull(thirdColText, subStrings, 3);
            setSortListenerIfNonNull(thirdColText, 3);
            setTextIfNonNull(fourthColText, subStrings, 4);
            setSortListenerIfNonNull(fourthColText, 4);
            setTextIfNonNull(fifthColText, subStrings, 5);
            setSortListenerIfNonNull(fifthColText, 5);
            setTextIfNonNull(sixthColText, subStrings, 6);
            setSortListenerIfNonNull(sixthColText, 6);
        } else { // Header
            // Headers hold at most two group labels, so only the first two text slots are read.
            GothamTextView firstColText = (GothamTextView) gridProjectionView.findViewById(R.id.first_col_text);
            GothamTextView secondColText = (GothamTextView) gridProjectionView.findViewById(R.id.second_col_text);

            gridProjectionView.setBackgroundColor(mContext.getResources().getColor(R.color.grayEE));
            // teamStrings has one or two entries. With one, setTextIfNonNull leaves the second
            // label with its layout text, but the typeface is still set.
            String[] teamStrings = getHeaderStringsForPlayer();
            if (firstColText != null) {
                setTextIfNonNull(firstColText, teamStrings, 0);
                firstColText.setTypeface(Gotham.getInstance(mContext).getMediumTypeFace());
            }
            if (secondColText != null) {
                setTextIfNonNull(secondColText, teamStrings, 1);
                secondColText.setTypeface(Gotham.getInstance(mContext).getMediumTypeFace());
            }

            // Add click listeners to screen toggle buttons
            ImageButton backButton = (ImageButton) gridProjectionView.findViewById(R.id.button_projection_back);
            ImageButton forwardButton = (ImageButton) gridProjectionView.findViewById(R.id.button_projection_forward);

            // The forward button gets a listener only while a screen exists to the right; the back
            // button only when away from screen 0. Otherwise the button is set INVISIBLE, which
            // keeps its space in the layout.
            if (forwardButton != null) {
                if (screenIndex < maxScreenIndex) {
                    forwardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // updateScreenIndex checks the bounds again, so repeated taps before
                            // the redraw cannot push screenIndex past maxScreenIndex.
                            updateScreenIndex(false);
                        }
                    });
                } else {
                    forwardButton.setVisibility(View.INVISIBLE);
                }
            }

            if (backButton != null) {
                if (screenIndex > 0) {
                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateScreenIndex(true);
                        }
                    });
                } else {
                    backButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        return gridProjectionView;
    }


    /**
     * Returns the group labels for the header row of the current screen. NHL and MLB/default
     * return from every inner case, so control never falls through into the next case label. NBA
     * and the NFL default break out to the trailing switch.
     */
    private String[] getHeaderStringsForPlayer() {
        // Label for the platform screen; any platform value other than the one compared here gets
        // the second name.
        String platformString = activePlatform == ProjectionPlatform.FANDUEL ? "FanDuel" : "DraftKings";
        switch (activeSport) {
            case NBA:
                break;
            case NHL:
                switch (activeScope) {
                    case DAY:
                        // Three entries for the three NHL DAY screens, the last labeled with the
                        // platform name. Other scopes return a single label without indexing, so
                        // it serves both of their screens.
                        String[][] dayStrings = new String[][] { new String[] { "Opp", "Stats" }, new String[] { "Stats" }, new String[] { platformString} };
                        return dayStrings[screenIndex];
                    default:
                        return new String[] { "Stats" };
                }
            case MLB:
            // default shares MLB's block, so a sport value without its own case is labeled as MLB
            // here; every inner branch returns.
            default:
                switch (activeScope) {
                    case DAY:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS) || activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) {
                            // Pitchers have two DAY screens and hitters three, matching
                            // maxScreenIndex 1 and 2 in getView.
                            String[][] isolatedPlayerStrings = new String[][] { new String[] { "Opp", "Stats" }, new String[] { platformString } };
                            return isolatedPlayerStrings[screenIndex];
                        } else {
                            String[][] playerStrings = new String[][] { new String[] { "Opp", "Stats" }, new String[] { "Stats" }, new String[] { platformString} };
                            return playerStrings[screenIndex]; // Hitters have lines for second and third rows
                        }
                    default:
                        return new String[] { "Stats" };
                }
            case NFL:
                switch (activePosition) {
                    case NFL_ALL:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            // Five labels for the five WEEK screens getView allows (maxScreenIndex
                            // 4); the non-WEEK table has four, one per screen for maxScreenIndex
                            // 3.
                            String[][] rawStats = new String[][] { new String[] { "Opp", "Ranks" }, new String[] { "Pass" }, new String[] { "Rush" }, new String[] { "Rec" }, new String[] { platformString } };
                            return rawStats[screenIndex];
                        } else {
                            String[][] rawStats = new String[][] { new String[] { "Ranks" }, new String[] { "Pass" }, new String[] { "Rush" }, new String[] { "Rec" } };
                            return rawStats[screenIndex];
                        }
                    case NFL_QB:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] rawStats = new String[][] { new String[] { "Opp", "Rank" }, new String[] { "Pass" }, new String[] { "Rush" }, new String[] { platformString } };
                            return rawStats[screenIndex];
                        } else {
                            String[][] rawStats = new String[][] { new String[] { "Rank", "Pass" }, new String[] { "Rush" } };
                            return rawStats[screenIndex];
                        }
                    case NFL_RB:
                    case NFL_WR:
                    case NFL_TE:
                    case NFL_FLEX:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] rawStats = new String[][] { new String[] { "Opp", "Rank" }, new String[] { "Rush" }, new String[] { "Rec" }, new String[] { platformString } };
                            return rawStats[screenIndex];
                        } else {
                            String[][] rawStats = new String[][] { new String[] { "Rank", "Rush" }, new String[] { "Rec" } };
                            return rawStats[screenIndex];
                        }
                    case NFL_K:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] rawStats = new String[][] { new String[] { "Opp", "Rank" }, new String[] { "Kick" }, new String[] { platformString } };
                            return rawStats[screenIndex];
                        } else {
                            return new String[] { "Rank", "Kick" };
                        }
                    case NFL_DST:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] rawStats = new String[][] { new String[] { "Opp", "Def" }, new String[] { "Def" }, new String[] { platformString } };
                            return rawStats[screenIndex];
                        } else {
                            String[][] rawStats = new String[][] { new String[] { "Def" }, new String[] { "Def" } };
                            return rawStats[screenIndex];
                        }
                    case NFL_IDP:
                        return new String[] { "Def" };
                    default:
                        break;
                }
                break;
        }

        // NBA, and anything the cases above leave over
        switch (activeScope) {
            // Two DAY screens (stats, then platform) and one otherwise, matching getView's
            // maxScreenIndex of 1 or 0 for NBA.
            case DAY:
                String[][] dayStrings = new String[][] { new String[] { "Opp", "Stats" }, new String[] { platformString } };
                return dayStrings[screenIndex];
            default:
                return new String[] { "Stats" };
        }
    }

    /**
     * Returns the column labels for the subheader row. Every array here starts with "Player", and
     * later entries line up one to one with getProjectionStringsForPlayer and getSortingCategories
     * for the same state. A column added to one table must be added at the same index in the other
     * two.
     */
    private String[] getSubHeaderStringsForPlayer() {
        switch (activeSport) {
            case NBA:
                break;
            case NHL:
                switch (activeScope) {
                    case DAY:
                        if (activePosition.equals(ProjectionPosition.NHL_GOALIE)) { // goalie layout
                            String[][] dayStrings = new String[][] { new String[] { "Player", "Team", "Rank", "GAA", "SV%", "W" }, new String[] { "Player", "SA", "SV", "SO", "TOI" }, new String[] { "Player", "DFS FP", "Cost", "Val" }  };
                            return dayStrings[screenIndex];
                        } else {
                            String[][] dayStrings = new String[][] { new String[] { "Player", "Team", "Rank", "G", "A", "Pts" }, new String[] { "Player", "SOG", "+/-", "PPG", "PPA", "PIM", "TOI" }, new String[] { "Player", "DFS FP", "Cost", "Val" }  };
                            return dayStrings[screenIndex];
                        }
                    default:
                        if (activePosition.equals(ProjectionPosition.NHL_GOALIE)) { // goalie layout
                            String[][] seasonStrings = new String[][] { new String[] { "Player", "GAA", "SV%", "W" }, new String[] { "Player", "SA", "SV", "SO", "TOI" } };
                            return seasonStrings[screenIndex];
                        } else {
                            String[][] seasonStrings = new String[][] { new String[] { "Player", "G", "A", "Pts" }, new String[] { "Player", "SOG", "+/-", "PPG", "PPA", "PIM", "TOI" } };
                            return seasonStrings[screenIndex];
                        }
                }
            case MLB:
            default:
                switch (activeScope) {
                    case DAY:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS)) {
                            String[][] playerStarterStrings = new String[][] { new String[] { "Player", "Team", "IP", "W", "ER", "K" }, new String[] { "Player", "DFS FP", "Cost", "Val" } };
                            return playerStarterStrings[screenIndex];
                        } else if (activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) {
                            String[][] playerStarterStrings = new String[][] { new String[] { "Player", "Team", "IP", "SV", "ER", "K" }, new String[] { "Player", "DFS FP", "Cost", "Val" } };
                            return playerStarterStrings[screenIndex];
                        } else {
                            // Hitters on DAY have seven labels on each of the first two screens
                            // (six value columns) and four on the platform screen.
                            String[][] playerStrings = new String[][] { new String[] { "Player", "Team", "PA", "R", "RBI", "HR", "SB" }, new String[] { "Player", "BB", "1B", "2B", "3B", "HBP", "SO" }, new String[] { "Player", "DFS FP", "Cost", "Val" } };
                            return playerStrings[screenIndex];
                        }
                    case WEEK:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS)) { // Starters layout
                            return new String[] { "Player", "IP", "W", "K", "ERA", "WHIP" };
                        } else if (activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) { // Relievers layout
                            return new String[] { "Player", "IP", "SV", "K", "ERA", "WHIP" };
                        } else { // Player layout
                            String[][] playerStrings = new String[][] { new String[] { "Player", "PA", "R", "RBI", "HR", "SB" }, new String[] { "Player", "AVG", "OBP", "SLG", "OPS" } };
                            return playerStrings[screenIndex];
                        }
                    default:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS)) { // Starters layout
                            // "nF" is the seventh label, backed by fireRating in the value and
                            // property tables; it appears only for scopes other than DAY and WEEK.
                            return new String[] { "Player", "IP", "W", "K", "ERA", "WHIP", "nF" };
                        } else if (activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) { // Relievers layout
                            return new String[] { "Player", "IP", "SV", "K", "ERA", "WHIP", "nF" };
                        } else { // Player layout
                            String[][] playerStrings = new String[][] { new String[] { "Player", "PA", "R", "RBI", "HR", "SB", "nF" }, new String[] { "Player", "AVG", "OBP", "SLG", "OPS" } };
                            return playerStrings[screenIndex];
                        }
                }
            case NFL:
                switch (activePosition) {
                    case NFL_ALL:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            // Every NFL table ends with "FP", backed by fantasyPoints, so fantasy
                            // points appear on each screen, including after the three platform
                            // columns.
                            String[][] playerStrings = new String[][] { new String[] { "Player", "Team", "Rank", "Ovr", "Pos", "FP" }, new String[] { "Player", "YDs", "TDs", "INTs", "FP" }, new String[] { "Player", "Att", "YDs", "TDs", "FP" }, new String[] { "Player", "Rec", "YDs", "TDs", "FP" }, new String[] { "Player", "DFS FP", "Cost", "Val", "FP" } };
                            return playerStrings[screenIndex];
                        } else {
                            String[][] playerStrings = new String[][] { new String[] { "Player", "Ovr", "Pos", "FP" }, new String[] { "Player", "YDs", "TDs", "INTs", "FP" }, new String[] { "Player", "Att", "YDs", "TDs", "FP" }, new String[] { "Player", "Rec", "YDs", "TDs", "FP" } };
                            return playerStrings[screenIndex];
                        }
                    case NFL_QB:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] playerStrings = new String[][] { new String[] { "Player", "Team", "Rank", "Ovr", "FP" }, new String[] { "Player", "YDs", "TDs", "INTs", "FP" }, new String[] { "Player", "Att", "YDs", "TDs", "FP" }, new String[] { "Player", "DFS FP", "Cost", "Val", "FP" } };
                            return playerStrings[screenIndex];
                        } else {
                            String[][] playerStrings = new String[][] { new String[] { "Player", "Ovr", "YDs", "TDs", "INTs", "FP" }, new String[] { "Player", "Att", "YDs", "TDs", "FP" } };
                            return playerStrings[screenIndex];
                        }
                    case NFL_RB:
                    case NFL_WR:
                    case NFL_TE:
                    case NFL_FLEX:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] playerStrings = new String[][] { new String[] { "Player", "Team", "Rank", "Ovr", "FP" }, new String[] { "Player", "Att", "YDs", "TDs", "FP" }, new String[] { "Player", "Rec", "YDs", "TDs", "FP" }, new String[] { "Player", "DFS FP", "Cost", "Val", "FP" } };
                            return playerStrings[screenIndex];
                        } else {
                            String[][] playerStrings = new String[][] { new String[] { "Player", "Ovr", "Att", "YDs", "TDs", "FP" }, new String[] { "Player", "Rec", "YDs", "TDs", "FP" } };
                            return playerStrings[screenIndex];
                        }
                    case NFL_K:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] playerStrings = new String[][] { new String[] { "Player", "Team", "Rank", "Ovr", "FP" }, new String[] { "Player", "XPM", "FGA", "FGM", "FP" }, new String[] { "Player", "DFS FP", "Cost", "Val", "FP" } };
                            return playerStrings[screenIndex];
                        } else {
                            return new String[] { "Player", "Ovr", "XPM", "FGA", "FGM", "FP" };
                        }
                    case NFL_DST:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] playerStrings = new String[][] { new String[] { "Player", "Team", "PA", "YA", "FP" }, new String[] { "Player", "Sacks", "INTs", "FRs", "TDs", "FP" }, new String[] { "Player", "DFS FP", "Cost", "Val", "FP" } };
                            return playerStrings[screenIndex];
                        } else {
                            String[][] playerStrings = new String[][] { new String[] { "Player", "PA", "YA", "FP" }, new String[] { "Player", "Sacks", "INTs", "FRs", "TDs", "FP" } };
                            return playerStrings[screenIndex];
                        }
                    case NFL_IDP:
                        return new String[] { "Player", "Tackles", "Sacks", "FRs", "INTs", "PDs" };
                    default:
                        break;
                }
                break;
        }

        // NBA, and anything the cases above leave over
        switch (activeScope) {
            case DAY:
                String[][] dayStrings = new String[][] { new String[] { "Player", "Team", "Min", "Pts", "Reb", "Ast", "Stl" }, new String[] { "Player", "DFS FP", "Cost", "Val" } };
                return dayStrings[screenIndex];
            default:
                return new String[] { "Player", "Min", "Pts", "Reb", "Ast", "Stl" };
        }
    }

    /**
     * Builds the text for one player row: entry 0 is the name and the rest are values for the
     * current screen, in the same order as the subheader labels. The projection is cast to the
     * subclass for activeSport, so each item in the list must be of that subclass or the cast
     * throws ClassCastException.
     */
    private String[] getProjectionStringsForPlayer(Projection p) {
        // Base-class platform columns, built first because NHL, MLB and NBA reuse them as their
        // last screen. NFL builds its own five-entry pair that adds fantasyPoints.
        String[] fdStrings = new String[] { p.name, p.fanDuelFantasyPoints, p.fanDuelSalary, p.fanDuelValue };
        String[] dkStrings = new String[] { p.name, p.draftKingsFantasyPoints, p.draftKingsSalary, p.draftKingsValue };
        switch (activeSport) {
            case NBA:
                break;
            case NHL:
                ProjectionNHL nhlProjection = (ProjectionNHL) p;
                switch (activeScope) {
                    case DAY:
                        // format time on ice (seconds) as mm:ss
                        double nhlTOI = Double.parseDouble(nhlProjection.nhlTOI);
                        // nhlTOI holds seconds as text, and parseDouble throws
                        // NumberFormatException if it is not numeric. Example: "1234.7" floors to
                        // 1234 seconds; 1234 / 60 = 20 and 1234 % 60 = 34, giving "20:34". Minutes
                        // are not capped, so 3725 seconds gives "62:05". Only DAY uses this
                        // format; the other scopes show nhlTOI as stored.
                        int formattedSeconds = (int) Math.floor(nhlTOI);
                        int formattedMinutes = formattedSeconds / 60;
                        formattedSeconds = formattedSeconds % 60;
                        String formattedNhlTOI = String.format("%02d:%02d", formattedMinutes, formattedSeconds);
                        if (activePosition.equals(ProjectionPosition.NHL_GOALIE)) { // Goalie cols
                            // The third entry picks fdStrings or dkStrings by platform, so screen
                            // 2 shows the name, platform points, salary and value.
                            String[][] goalieDayStrings = new String[][] { new String[] { nhlProjection.name, nhlProjection.opponent, Integer.toString(nhlProjection.opponentRank), nhlProjection.nhlGAA, nhlProjection.nhlSVP, nhlProjection.nhlWins }, new String[] { nhlProjection.name, nhlProjection.nhlSA, nhlProjection.nhlSV, nhlProjection.nhlSO, formattedNhlTOI }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return goalieDayStrings[screenIndex];
                        } else {
                            String[][] playerDayStrings = new String[][] { new String[] { nhlProjection.name, nhlProjection.opponent, Integer.toString(nhlProjection.opponentRank), nhlProjection.nhlGoals, nhlProjection.nhlAssists, nhlProjection.nhlPoints }, new String[] { nhlProjection.name, nhlProjection.nhlSOG, nhlProjection.nhlPlusMinus, nhlProjection.nhlPPG, nhlProjection.nhlPPA, nhlProjection.nhlPIM, formattedNhlTOI }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return playerDayStrings[screenIndex];
                        }
                    default:
                        if (activePosition.equals(ProjectionPosition.NHL_GOALIE)) { // Goalie cols
                            String[][] goalieStrings = new String[][] { new String[] { nhlProjection.name, nhlProjection.nhlGAA, nhlProjection.nhlSVP, nhlProjection.nhlWins }, new String[] { nhlProjection.name, nhlProjection.nhlSA, nhlProjection.nhlSV, nhlProjection.nhlSO, nhlProjection.nhlTOI } };
                            return goalieStrings[screenIndex];
                        } else {
                            String[][] playerStrings = new String[][] { new String[] { nhlProjection.name, nhlProjection.nhlGoals, nhlProjection.nhlAssists, nhlProjection.nhlPoints }, new String[] { nhlProjection.name, nhlProjection.nhlSOG, nhlProjection.nhlPlusMinus, nhlProjection.nhlPPG, nhlProjection.nhlPPA, nhlProjection.nhlPIM, nhlProjection.nhlTOI } };
                            return playerStrings[screenIndex];
                        }
                }
            case MLB:
            default:
                // As in the label lookup, default shares this block, so any sport without its own
                // case is cast to ProjectionMLB. Every inner branch returns, so control never
                // reaches case NFL from here.
                ProjectionMLB mlbProjection = (ProjectionMLB) p;
                switch (activeScope) {
                    case DAY:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS)) { // Starting pitcher cols
                            String[][] isolatedPlayerStrings = new String[][] { new String[] { mlbProjection.name, mlbProjection.opponent, mlbProjection.inningsPitched, mlbProjection.mlbWins, mlbProjection.earnedRuns, mlbProjection.strikeoutsThrown }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return isolatedPlayerStrings[screenIndex];
                        } else if (activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) { // Reliever cols
                            String[][] isolatedPlayerStrings = new String[][] { new String[] { mlbProjection.name, mlbProjection.opponent, mlbProjection.inningsPitched, mlbProjection.mlbSaves, mlbProjection.earnedRuns, mlbProjection.strikeoutsThrown }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return isolatedPlayerStrings[screenIndex];
                        } else {
                            String[][] playerStrings = new String[][] { new String[] { mlbProjection.name, mlbProjection.opponent, mlbProjection.plateAppearances, mlbProjection.runs, mlbProjection.runsBattedIn, mlbProjection.homeRuns, mlbProjection.stolenBases }, new String[] { mlbProjection.name, mlbProjection.walks, mlbProjection.singles, mlbProjection.doubles, mlbProjection.triples, mlbProjection.hitByPitches, mlbProjection.strikeouts }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return playerStrings[screenIndex];
                        }
                    case WEEK:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS)) { // Starters cols
                            return new String[] { mlbProjection.name, mlbProjection.inningsPitched, mlbProjection.mlbWins, mlbProjection.strikeoutsThrown, mlbProjection.earnedRunsAverage, mlbProjection.walksHitsInningsPitched };
                        } else if (activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) { // Relievers layout
                            return new String[] { mlbProjection.name, mlbProjection.inningsPitched, mlbProjection.mlbSaves, mlbProjection.strikeoutsThrown, mlbProjection.earnedRunsAverage, mlbProjection.walksHitsInningsPitched };
                        } else { // Player layout
                            String[][] playerStrings = new String[][] { new String[] { mlbProjection.name, mlbProjection.plateAppearances, mlbProjection.runs, mlbProjection.runsBattedIn, mlbProjection.homeRuns, mlbProjection.stolenBases }, new String[] { mlbProjection.name, mlbProjection.battingAverage, mlbProjection.onBasePercentage, mlbProjection.sluggingPercentage, mlbProjection.onBasePlusSlugging } };
                            return playerStrings[screenIndex];
                        }
                    default:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS)) { // Starters cols
                            // fireRating is the seventh entry, filling the sixth value column, for
                            // scopes other than DAY and WEEK.
                            return new String[] { mlbProjection.name, mlbProjection.inningsPitched, mlbProjection.mlbWins, mlbProjection.strikeoutsThrown, mlbProjection.earnedRunsAverage, mlbProjection.walksHitsInningsPitched, mlbProjection.fireRating };
                        } else if (activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) { // Relievers layout
                            return new String[] { mlbProjection.name, mlbProjection.inningsPitched, mlbProjection.mlbSaves, mlbProjection.strikeoutsThrown, mlbProjection.earnedRunsAverage, mlbProjection.walksHitsInningsPitched, mlbProjection.fireRating };
                        } else { // Player cols
                            String[][] playerStrings = new String[][] { new String[] { mlbProjection.name, mlbProjection.plateAppearances, mlbProjection.runs, mlbProjection.runsBattedIn, mlbProjection.homeRuns, mlbProjection.stolenBases, mlbProjection.fireRating }, new String[] { mlbProjection.name, mlbProjection.battingAverage, mlbProjection.onBasePercentage, mlbProjection.sluggingPercentage, mlbProjection.onBasePlusSlugging } };
                            return playerStrings[screenIndex];
                        }
                }
            case NFL:
                ProjectionNFL nflProjection = (ProjectionNFL) p;
                // NFL platform rows carry a fifth entry, fantasyPoints from the NFL subclass,
                // after the base platform fields, matching the five-label platform subheader.
                String[] nflFdStrings = new String[] { p.name, p.fanDuelFantasyPoints, p.fanDuelSalary, p.fanDuelValue, nflProjection.fantasyPoints };
                String[] nflDkStrings = new String[] { p.name, p.draftKingsFantasyPoints, p.draftKingsSalary, p.draftKingsValue, nflProjection.fantasyPoints };
                switch (activePosition) {
                    case NFL_ALL:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            // Integer rank fields go through Integer.toString because the arrays
                            // hold Strings; the order matches the labels Team, Rank, Ovr, Pos, FP.
                            String[][] allWeeklyStrings = new String[][] { new String[] { nflProjection.name, nflProjection.opponent, Integer.toString(nflProjection.opponentRank), Integer.toString(nflProjection.ovrRank), Integer.toString(nflProjection.posRank), nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.passYards, nflProjection.passTDs, nflProjection.interceptions, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.rushAtt, nflProjection.rushYards, nflProjection.rushTDs, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.receptions, nflProjection.recYards, nflProjection.recTDs, nflProjection.fantasyPoints }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return allWeeklyStrings[screenIndex];
                        } else {
                            String[][] allStrings = new String[][] { new String[] { nflProjection.name, Integer.toString(nflProjection.ovrRank), Integer.toString(nflProjection.posRank), nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.passYards, nflProjection.passTDs, nflProjection.interceptions, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.rushAtt, nflProjection.rushYards, nflProjection.rushTDs, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.receptions, nflProjection.recYards, nflProjection.recTDs, nflProjection.fantasyPoints } };
                            return allStrings[screenIndex];
                        }
                    case NFL_QB:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] qbWeeklyStrings = new String[][] { new String[] { nflProjection.name, nflProjection.opponent, Integer.toString(nflProjection.opponentRank), Integer.toString(nflProjection.ovrRank), nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.passYards, nflProjection.passTDs, nflProjection.interceptions, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.rushAtt, nflProjection.rushYards, nflProjection.rushTDs, nflProjection.fantasyPoints }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return qbWeeklyStrings[screenIndex];
                        } else {
                            String[][] qbStrings = new String[][] { new String[] { nflProjection.name, Integer.toString(nflProjection.ovrRank), nflProjection.passYards, nflProjection.passTDs, nflProjection.interceptions, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.rushAtt, nflProjection.rushYards, nflProjection.rushTDs, nflProjection.fantasyPoints } };
                            return qbStrings[screenIndex];
                        }
                    case NFL_RB:
                    case NFL_WR:
                    case NFL_TE:
                    case NFL_FLEX:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] weeklyStrings = new String[][] { new String[] { nflProjection.name, nflProjection.opponent, Integer.toString(nflProjection.opponentRank), Integer.toString(nflProjection.ovrRank), nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.rushAtt, nflProjection.rushYards, nflProjection.rushTDs, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.receptions, nflProjection.recYards, nflProjection.recTDs, nflProjection.fantasyPoints }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return weeklyStrings[screenIndex];
                        } else {
                            String[][] skillStrings = new String[][] { new String[] { nflProjection.name, Integer.toString(nflProjection.ovrRank), nflProjection.rushAtt, nflProjection.rushYards, nflProjection.rushTDs, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.receptions, nflProjection.recYards, nflProjection.recTDs, nflProjection.fantasyPoints } };
                            return skillStrings[screenIndex];
                        }
                    case NFL_K:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] weeklyStrings = new String[][] { new String[] { nflProjection.name, nflProjection.opponent, Integer.toString(nflProjection.opponentRank), Integer.toString(nflProjection.ovrRank), nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.extraPointsMade, nflProjection.fieldGoalsAttempted, nflProjection.fieldGoalsMade, nflProjection.fantasyPoints }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return weeklyStrings[screenIndex];
                        } else {
                            return new String[] { nflProjection.name, Integer.toString(nflProjection.ovrRank), nflProjection.extraPointsMade, nflProjection.fieldGoalsAttempted, nflProjection.fieldGoalsMade, nflProjection.fantasyPoints };
                        }
                    case NFL_DST:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] weeklyStrings = new String[][] { new String[] { nflProjection.name, nflProjection.opponent, nflProjection.pointsAllowed, nflProjection.yardsAllowed, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.dstSacks, nflProjection.dstInts, nflProjection.dstFumbles, nflProjection.dstTDs, nflProjection.fantasyPoints }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return weeklyStrings[screenIndex];
                        } else {
                            String[][] teamDefStrings = new String[][] { new String[] { nflProjection.name, nflProjection.pointsAllowed, nflProjection.yardsAllowed, nflProjection.fantasyPoints }, new String[] { nflProjection.name, nflProjection.dstSacks, nflProjection.dstInts, nflProjection.dstFumbles, nflProjection.dstTDs, nflProjection.fantasyPoints } };
                            return teamDefStrings[screenIndex];
                        }
                    case NFL_IDP:
                        return new String[] { nflProjection.name, nflProjection.idpTackles, nflProjection.idpSacks, nflProjection.idpFRs, nflProjection.idpInts, nflProjection.idpPDs };
                    default:
                        break;
                }
                break;
        }

        // NBA, and anything the cases above leave over
        ProjectionNBA nbaProjection = (ProjectionNBA) p;
        // Reached for NBA, whose case breaks out of the switch above; the cast requires items of
        // type ProjectionNBA.
        switch (activeScope) {
            case DAY:
                String[][] dayStrings = new String[][] { new String[] { nbaProjection.name, nbaProjection.opponent, nbaProjection.nbaMinutes, nbaProjection.nbaPoints, nbaProjection.nbaRebounds, nbaProjection.nbaAssists, nbaProjection.nbaSteals }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                return dayStrings[screenIndex];
            default:
                return new String[] { nbaProjection.name, nbaProjection.nbaMinutes, nbaProjection.nbaPoints, nbaProjection.nbaRebounds, nbaProjection.nbaAssists, nbaProjection.nbaSteals };
        }
    }

    /**
     * Returns, for the current screen, the field name behind each column, at the same index as its
     * label and value. sortByColumn hands these names to ProjectionComparator, which reads them
     * with Class.getField. Each name other than "opponent" and "opponentRank" must therefore be a
     * public field of the item's class or one it inherits, or sorting throws.
     */
    private String[] getSortingCategories() {
        // Property names mirroring fdStrings and dkStrings in getProjectionStringsForPlayer; the
        // NFL pair below adds fantasyPoints as a fifth entry.
        String[] fdStrings = new String[] { "name", "fanDuelFantasyPoints", "fanDuelSalary", "fanDuelValue" };
        String[] dkStrings = new String[] { "name", "draftKingsFantasyPoints", "draftKingsSalary", "draftKingsValue" };

        String[] nflFdStrings = new String[] { "name", "fanDuelFantasyPoints", "fanDuelSalary", "fanDuelValue", "fantasyPoints" };
        String[] nflDkStrings = new String[] { "name", "draftKingsFantasyPoints", "draftKingsSalary", "draftKingsValue", "fantasyPoints" };
        // The switch mirrors the other two lookups case for case, so a change to one sport's
        // columns has to be made in all three methods.
        switch (activeSport) {
            case NBA:
                break;
            case NHL:
                switch (activeScope) {
                    case DAY:
                        if (activePosition.equals(ProjectionPosition.NHL_GOALIE)) { // Goalie cols
                            String[][] goalieDayStrings = new String[][] { new String[] { "name", "opponent", "opponentRank", "nhlGAA", "nhlSVP", "nhlWins" }, new String[] { "name", "nhlSA", "nhlSV", "nhlSO", "nhlTOI" }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return goalieDayStrings[screenIndex];
                        } else {
                            String[][] playerDayStrings = new String[][] { new String[] { "name", "opponent", "opponentRank", "nhlGoals", "nhlAssists", "nhlPoints" }, new String[] { "name", "nhlSOG", "nhlPlusMinus", "nhlPPG", "nhlPPA", "nhlPIM", "nhlTOI" }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return playerDayStrings[screenIndex];
                        }
                    default:
                        if (activePosition.equals(ProjectionPosition.NHL_GOALIE)) { // Goalie cols
                            String[][] goalieStrings = new String[][] { new String[] { "name", "nhlGAA", "nhlSVP", "nhlWins" }, new String[] { "name", "nhlSA", "nhlSV", "nhlSO", "nhlTOI" } };
                            return goalieStrings[screenIndex];
                        } else {
                            String[][] playerStrings = new String[][] { new String[] { "name", "nhlGoals", "nhlAssists", "nhlPoints" }, new String[] { "name", "nhlSOG", "nhlPlusMinus", "nhlPPG", "nhlPPA", "nhlPIM", "nhlTOI" } };
                            return playerStrings[screenIndex];
                        }
                }
            case MLB:
            default:
                switch (activeScope) {
                    case DAY:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS)) { // Starting pitcher cols
                            String[][] isolatedPlayerStrings = new String[][] { new String[] { "name", "opponent", "inningsPitched", "mlbWins", "earnedRuns", "strikeoutsThrown" }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return isolatedPlayerStrings[screenIndex];
                        } else if (activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) { // Reliever cols
                            String[][] isolatedPlayerStrings = new String[][] { new String[] { "name", "opponent", "inningsPitched", "mlbSaves", "earnedRuns", "strikeoutsThrown" }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return isolatedPlayerStrings[screenIndex];
                        } else {
                            String[][] playerStrings = new String[][] { new String[] { "name", "opponent", "plateAppearances", "runs", "runsBattedIn", "homeRuns", "stolenBases" }, new String[] { "name", "walks", "singles", "doubles", "triples", "hitByPitches", "strikeouts" }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                            return playerStrings[screenIndex];
                        }
                    case WEEK:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS)) { // Starters cols
                            return new String[] { "name", "inningsPitched", "mlbWins", "strikeoutsThrown", "earnedRunsAverage", "walksHitsInningsPitched" };
                        } else if (activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) { // Relievers layout
                            return new String[] { "name", "inningsPitched", "mlbSaves", "strikeoutsThrown", "earnedRunsAverage", "walksHitsInningsPitched" };
                        } else { // Player layout
                            String[][] playerStrings = new String[][] { new String[] { "name", "plateAppearances", "runs", "runsBattedIn", "homeRuns", "stolenBases" }, new String[] { "name", "battingAverage", "onBasePercentage", "sluggingPercentage", "onBasePlusSlugging" } };
                            return playerStrings[screenIndex];
                        }
                    default:
                        if (activePosition.equals(ProjectionPosition.MLB_STARTERS)) { // Starters cols
                            return new String[] { "name", "inningsPitched", "mlbWins", "strikeoutsThrown", "earnedRunsAverage", "walksHitsInningsPitched", "fireRating" };
                        } else if (activePosition.equals(ProjectionPosition.MLB_RELIEVERS)) { // Relievers layout
                            return new String[] { "name", "inningsPitched", "mlbSaves", "strikeoutsThrown", "earnedRunsAverage", "walksHitsInningsPitched", "fireRating" };
                        } else { // Player cols
                            String[][] playerStrings = new String[][] { new String[] { "name", "plateAppearances", "runs", "runsBattedIn", "homeRuns", "stolenBases", "fireRating" }, new String[] { "name", "battingAverage", "onBasePercentage", "sluggingPercentage", "onBasePlusSlugging" } };
                            return playerStrings[screenIndex];
                        }
                }
            case NFL:
                switch (activePosition) {
                    case NFL_ALL:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] allWeeklyStrings = new String[][] { new String[] { "name", "opponent", "opponentRank", "ovrRank", "posRank", "fantasyPoints" }, new String[] { "name", "passYards", "passTDs", "interceptions", "fantasyPoints" }, new String[] { "name", "rushAtt", "rushYards", "rushTDs", "fantasyPoints" }, new String[] { "name", "receptions", "recYards", "recTDs", "fantasyPoints" }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return allWeeklyStrings[screenIndex];
                        } else {
                            String[][] allStrings = new String[][] { new String[] { "name", "ovrRank", "posRank", "fantasyPoints" }, new String[] { "name", "passYards", "passTDs", "interceptions", "fantasyPoints" }, new String[] { "name", "rushAtt", "rushYards", "rushTDs", "fantasyPoints" }, new String[] { "name", "receptions", "recYards", "recTDs", "fantasyPoints" } };
                            return allStrings[screenIndex];
                        }
                    case NFL_QB:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] qbWeeklyStrings = new String[][] { new String[] { "name", "opponent", "opponentRank", "ovrRank", "fantasyPoints" }, new String[] { "name", "passYards", "passTDs", "interceptions", "fantasyPoints" }, new String[] { "name", "rushAtt", "rushYards", "rushTDs", "fantasyPoints" }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return qbWeeklyStrings[screenIndex];
                        } else {
                            String[][] qbStrings = new String[][] { new String[] { "name", "ovrRank", "passYards", "passTDs", "interceptions", "fantasyPoints" }, new String[] { "name", "rushAtt", "rushYards", "rushTDs", "fantasyPoints" } };
                            return qbStrings[screenIndex];
                        }
                    case NFL_RB:
                    case NFL_WR:
                    case NFL_TE:
                    case NFL_FLEX:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] weeklyStrings = new String[][] { new String[] { "name", "opponent", "opponentRank", "ovrRank", "fantasyPoints" }, new String[] { "name", "rushAtt", "rushYards", "rushTDs", "fantasyPoints" }, new String[] { "name", "receptions", "recYards", "recTDs", "fantasyPoints" }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return weeklyStrings[screenIndex];
                        } else {
                            String[][] skillStrings = new String[][] { new String[] { "name", "ovrRank", "rushAtt", "rushYards", "rushTDs", "fantasyPoints" }, new String[] { "name", "receptions", "recYards", "recTDs", "fantasyPoints" } };
                            return skillStrings[screenIndex];
                        }
                    case NFL_K:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] weeklyStrings = new String[][] { new String[] { "name", "opponent", "opponentRank", "ovrRank", "fantasyPoints" }, new String[] { "name", "extraPointsMade", "fieldGoalsAttempted", "fieldGoalsMade", "fantasyPoints" }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return weeklyStrings[screenIndex];
                        } else {
                            return new String[] { "name", "ovrRank", "extraPointsMade", "fieldGoalsAttempted", "fieldGoalsMade", "fantasyPoints" };
                        }
                    case NFL_DST:
                        if (activeScope.equals(ProjectionScope.WEEK)) {
                            String[][] weeklyStrings = new String[][] { new String[] { "name", "opponent", "pointsAllowed", "yardsAllowed", "fantasyPoints" }, new String[] { "name", "dstSacks", "dstInts", "dstFumbles", "dstTDs", "fantasyPoints" }, activePlatform == ProjectionPlatform.FANDUEL ? nflFdStrings : nflDkStrings };
                            return weeklyStrings[screenIndex];
                        } else {
                            String[][] teamDefStrings = new String[][] { new String[] { "name", "pointsAllowed", "yardsAllowed", "fantasyPoints" }, new String[] { "name", "dstSacks", "dstInts", "dstFumbles", "dstTDs", "fantasyPoints" } };
                            return teamDefStrings[screenIndex];
                        }
                    case NFL_IDP:
                        return new String[] { "name", "idpTackles", "idpSacks", "idpFRs", "idpInts", "idpPDs" };
                    default:
                        break;
                }
                break;
        }

        // NBA, and anything the cases above leave over
        switch (activeScope) {
            case DAY:
                String[][] dayStrings = new String[][] { new String[] { "name", "opponent", "nbaMinutes", "nbaPoints", "nbaRebounds", "nbaAssists", "nbaSteals" }, activePlatform == ProjectionPlatform.FANDUEL ? fdStrings : dkStrings };
                return dayStrings[screenIndex];
            default:
                return new String[] { "name", "nbaMinutes", "nbaPoints", "nbaRebounds", "nbaAssists", "nbaSteals" };
        }
    }

    /**
     * Writes updatedStrings[position] only when the view exists and the array is long enough. With
     * a 4-entry platform array, positions 4 to 6 fail the length check and those columns keep
     * their inflated text.
     */
    private void setTextIfNonNull(GothamTextView textView, String[] updatedStrings, int position) {
        if (textView != null && updatedStrings.length > position ) {
            textView.setText(updatedStrings[position]);
        }
    }

    /**
     * Bolds the column only when both the screen and the column match sortIdx, so the mark shows
     * only on the screen where the sort was chosen. Other columns need no reset because each
     * getView inflates a fresh view.
     */
    private void setSortListenerIfNonNull(GothamTextView textView, final int position) {
        if (textView != null) {
            if (screenIndex ==  sortIdx.x && position == sortIdx.y) {
                textView.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());
            }

            // The listener captures position but reads screenIndex at tap time. That still matches
            // the screen this row was built for, since any screen change redraws the rows.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the column that is already the sort key does nothing; there is no
                    // toggle, and the direction comes only from sortByColumn.
                    if (sortIdx.x != screenIndex || sortIdx.y != position) {
                        sortByColumn(position);
                        // sortIdx is replaced after sorting so the next redraw bolds the new
                        // column; notifyDataSetChanged then makes the grid call getView for every
                        // row again.
                        sortIdx = new Point(screenIndex, position);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Sorts the shared list in place by the property at position in sortingProperties, which must
     * already be filled for the current screen. Collections.sort is stable, so rows with equal
     * keys keep their previous relative order.
     */
    private void sortByColumn(int position) {
        String sortProperty;
        if (position < sortingProperties.length) {
            sortProperty = sortingProperties[position];
        } else {
            // A position past the end of the table falls back to its last property. With a 4-entry
            // platform table, position 6 sorts by index 3, the platform value.
            sortProperty = sortingProperties[sortingProperties.length - 1];
        }

        // opponent holds text, so it is compared alphabetically, ignoring case. The numeric
        // ProjectionComparator would turn every non-numeric value into 0 and leave the order
        // unchanged.
        if (sortProperty.equalsIgnoreCase("opponent")) {
            Collections.sort(projections, new Comparator<Projection>() {
                @Override
                public int compare(Projection p1, Projection p2) {
                    return p1.opponent.compareToIgnoreCase(p2.opponent);
                }
            });
        } else if (sortProperty.equalsIgnoreCase("opponentRank")) {
            Collections.sort(projections, new Comparator<Projection>() {
                @Override
                public int compare(Projection p1, Projection p2) {
                    // opponentRank is an int compared directly, and p1 below p2 returns 1, so the
                    // highest rank comes first: ranks 3, 30 and 12 sort as 30, 12, 3.
                    return p1.opponentRank < p2.opponentRank ? 1 : (p1.opponentRank == p2.opponentRank ? 0 : -1);
                }
            });
        } else if (sortProperty.equalsIgnoreCase("ovrRank") || sortProperty.equalsIgnoreCase("posRank") ||
                        sortProperty.equalsIgnoreCase("nhlGAA") || sortProperty.equalsIgnoreCase("earnedRunsAverage") ||
                        sortProperty.equalsIgnoreCase("walksHitsInningsPitched") || sortProperty.equalsIgnoreCase("earnedRuns") ||
                        sortProperty.equalsIgnoreCase("strikeouts") || sortProperty.equalsIgnoreCase("pointsAllowed") ||
                        sortProperty.equalsIgnoreCase("yardsAllowed")) {
            // Properties in the list above sort ascending, smallest value first; every other
            // property, fantasy points and salary included, sorts descending, largest first.
            Collections.sort(projections, new ProjectionComparator(sortProperty, true));
        } else {
            Collections.sort(projections, new ProjectionComparator(sortProperty, false));
        }
    }

    /**
     * Fills sortingProperties for the current state and sorts by sortIdx.y without changing
     * sortIdx or calling notifyDataSetChanged. With the starting sortIdx (0, 0) the key is index
     * 0, "name" in every table, which reaches the descending ProjectionComparator. Names that do
     * not parse as numbers all count as 0 there, so the stable sort keeps the incoming order.
     */
    public void initialSort() {
        sortingProperties = getSortingCategories();
        sortByColumn(sortIdx.y);
    }

    /**
     * Moves one screen back or forward within 0 to maxScreenIndex and redraws only when the index
     * changes; out-of-range requests are ignored. sortIdx stays put, so the bold mark reappears
     * only on the screen where the sort was chosen.
     */
    private void updateScreenIndex(boolean backPress) {
        if (backPress && screenIndex > 0) {
            screenIndex--;
            notifyDataSetChanged();
        } else if (!backPress && screenIndex < maxScreenIndex) {
            screenIndex++;
            notifyDataSetChanged();
        }
    }

    /**
     * Numeric comparator over a public field named by getter. Strings are parsed as doubles,
     * Integers are widened, and any other value is cast to Double. Reading is by reflection, so
     * the two objects need only share a field name, not a subclass.
     */
    public class ProjectionComparator implements Comparator<Object> {
        /**
         * Name of a public field, not of a getter method; getField looks it up on each object's
         * runtime class, inherited public fields included.
         */
        private String getter;
        private boolean isAscending; // otherwise, it's descending

        public ProjectionComparator(String getter, boolean isAscending) {
            this.getter = getter;
            this.isAscending = isAscending;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Initialized because the catch block's message and the comparisons after the try read
            // them, and Java requires definite assignment. If reading fails partway, the message
            // shows the values read so far.
            Double left = 0.0;
            Double right = 0.0;
            // A null element compares as equal to any other, before any field is read.
            if (o1 == null || o2 == null) {
                return 0;
            } else {
                try {
                    // getField throws NoSuchFieldException when no public field has this name. The
                    // catch below wraps that, an IllegalAccessException or a failed Double cast in
                    // a RuntimeException, which propagates out of Collections.sort.
                    Field getter = o1.getClass().getField(this.getter);
                    Object field = getter.get(o1);
                    // String fields are parsed, so "12.5" becomes 12.5, while text such as "n/a"
                    // fails to parse and counts as 0.0.
                    if (field instanceof String) {
                        String valString = (String) field;
                        try {
                            left = Double.parseDouble(valString);
                        } catch (NumberFormatException nfe) { // if the string isn't a number, just set the metric to 0
                            left = 0.0;
                        }
                    } else if (field instanceof Integer) {
                        Integer val = (Integer) field;
                        left = new Double(val.doubleValue());
                    } else {
                        // A field that is neither String nor Integer is cast to Double. A null
                        // field value fails both instanceof tests, so it becomes a null Double,
                        // which the ordering below handles.
                        left = (Double) field;
                    }

                    // The field is looked up again on o2's own class, so the two objects may be
                    // different subclasses as long as both expose a public field with this name.
                    getter = o2.getClass().getField(this.getter);
                    Object field2 = getter.get(o2);
                    if (field2 instanceof String) {
                        String valString = (String) field2;
                        try {
                            right = Double.parseDouble(valString);
                        } catch (NumberFormatException nfe) { // if the string isn't a number, just set the metric to 0
                            right = 0.0;
                        }
                    } else if (field2 instanceof Integer) {
                        Integer val = (Integer) field2;
                        right = new Double(val.doubleValue());
                    } else {
                        right = (Double) field2;
                    }

                } catch (Exception e) {
                    // getter here is the property-name field, since the Field variable of the same
                    // name is scoped to the try block.
                    throw new RuntimeException("Cannot compare " + left + " with " + right + " on " + getter, e);
                }
            }

            // A null value sorts before all others when ascending, and two nulls are equal.
            if (isAscending) {
                if (left == null)
                    return right == null ? 0 : -1;
                if (right == null)
                    return 1;
                return left.compareTo(right);
            } else {
                // Descending puts nulls last: a null right makes a non-null left come first.
                // Values 2.0, null and 5.0 sort as 5.0, 2.0, null here, and as null, 2.0, 5.0 when
                // ascending.
                if (right == null)
                    return left == null ? 0 : -1;
                if (left == null)
                    return 1;
                return right.compareTo(left);
            }
        }
    }
}
