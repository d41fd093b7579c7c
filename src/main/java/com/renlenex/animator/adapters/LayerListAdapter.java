/*
 * Binds project layers to RecyclerView rows, each showing a preview decoded from the layer's image
 * file and a tools button. A layer flagged visible gets a selected tools button. One that is also
 * locked reveals an options panel whose buttons either call LayerActionListener directly or swap
 * the option list for one shared NumberPicker set up for slow motion, opacity, duration or start.
 * Starting picker values and the delete limit come from the ProjectManager singleton's current
 * layer and project rather than from the bound item, and picker changes go out through the action
 * listener.
 */
package com.renlenex.animator.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.mobilelabs.animator.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.renlenex.animator.items.ItemState;
import com.renlenex.animator.project.ProjectManager;

import java.lang.reflect.Field;
import java.util.Collections;

public final class LayerListAdapter extends RecyclerViewAdapter<ItemState, RecyclerView.ViewHolder> {
    /**
     * Shared singleton fetched in the constructor. It supplies the current layer's scale, opacity,
     * duration, start and auto-reverse values, and the project's layer count.
     */
    ProjectManager projectManager;
    /**
     * Receives preview taps; it may be null, in which case taps are ignored.
     */
    public ItemClickListener itemClickListener;
    /**
     * Most calls check it for null first, but onEditClick is called directly, so a listener must
     * be set before a locked row's edit button is pressed.
     */
    public LayerActionListener actionListener;
    /**
     * Context used here for drawables, inflation and the delete toast.
     */
    Context adapterContext;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Callbacks raised from the options panel. Values arrive as the slow motion picker value (1 to
     * 20), a fraction from 0 to 1 for opacity, or raw picker numbers from 0 to 200 for duration
     * and start.
     */
    public interface LayerActionListener {
        void onScaleChanged(int scale);

        void onOpacityChanged(float opacity);

        void onDurationChanged(int duration);

        void onAutoReverseChanged(boolean checked);

        void onStartChanged(int position);

        void onCopyClick();

        void onDeleteClick();

        void onEditClick();
    }

    /**
     * Holds every view of one layer row. The option buttons share one picker container, name label
     * and NumberPicker, which each option reconfigures when it is opened.
     */
    public final class LayerViewHolder extends RecyclerView.ViewHolder {
        ImageButton editButton;
        LinearLayout optionsList;
        ImageButton scaleButton;
        ImageButton opacityButton;
        ImageButton durationButton;
        CheckBox autoReverseCheckBox;
        ImageButton startButton;
        ImageButton copyButton;
        ImageButton deleteButton;
        public FrameLayout optionsLayer;
        ImageView previewImage;
        ImageView toolsButton;
        LinearLayout pickerContainer;
        ImageButton backButton;
        TextView optionNameText;
        NumberPicker numberPicker;

        public LayerViewHolder(View itemView) {
            super(itemView);

            editButton = (ImageButton) itemView.findViewById(R.id.btn_edit);
            optionsList = (LinearLayout) itemView.findViewById(R.id.layer_options_list);
            scaleButton = (ImageButton) itemView.findViewById(R.id.btn_scale);
            opacityButton = (ImageButton) itemView.findViewById(R.id.btn_opacity);
            durationButton = (ImageButton) itemView.findViewById(R.id.btn_duration);
            autoReverseCheckBox = (CheckBox) itemView.findViewById(R.id.btn_auto_reverse);
            startButton = (ImageButton) itemView.findViewById(R.id.btn_layer_start);
            copyButton = (ImageButton) itemView.findViewById(R.id.btn_layer_copy);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btn_layer_delete);
            optionsLayer = (FrameLayout) itemView.findViewById(R.id.layer_options);
            previewImage = (ImageView) itemView.findViewById(R.id.layer_item_preview);
            toolsButton = (ImageView) itemView.findViewById(R.id.btn_tools);
            pickerContainer = (LinearLayout) itemView.findViewById(R.id.option_picker_container);
            backButton = (ImageButton) itemView.findViewById(R.id.btn_back_to_options);
            optionNameText = (TextView) itemView.findViewById(R.id.tv_option_name);
            numberPicker = (NumberPicker) itemView.findViewById(R.id.number_picker_option);

            // Hide the picker's selection divider through reflection
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            // Scans the picker's declared fields for the divider drawable and replaces it with a
            // transparent one. If no such field exists the picker is left as is, and any failure
            // is only logged, so the holder is still built.
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        pf.set(numberPicker, new ColorDrawable(Color.TRANSPARENT));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final LayerViewHolder layerHolder = (LayerViewHolder) holder;
        super.onBindViewHolder(holder, position);

        // The listener captures the position passed to this bind, so a tap reports that position
        // until the row is bound again.
        layerHolder.previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        // Holders are recycled, so the tools button's visibility, image and selection are reset on
        // every bind.
        layerHolder.toolsButton.setVisibility(View.VISIBLE);
        layerHolder.toolsButton.setImageResource(R.drawable.btn_tools_selector);

        final ItemState layer = items.get(position);
        layerHolder.previewImage.setBackgroundDrawable(adapterContext.getResources().getDrawable(R.drawable.layer));
        // The bitmap is decoded from the file path synchronously on each bind, and this adapter
        // does not cache it.
        layerHolder.previewImage.setImageBitmap(BitmapFactoryInstrumentation.decodeFile(layer.path));

        // There are three states. Not visible hides the panel and deselects tools; visible but not
        // locked selects tools and hides the panel; visible and locked shows the panel and
        // attaches every option listener. Both hiding branches set the panel to GONE explicitly
        // because a recycled holder may have shown it.
        if (layer.visible) {
            layerHolder.toolsButton.setSelected(true);
            if (layer.locked) {
                layerHolder.optionsLayer.setVisibility(View.VISIBLE);
                layerHolder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        actionListener.onEditClick();
                    }
                });

                // Each option listener keeps its own selectedValue and scrollState fields. They
                // are shared by the value and scroll listeners it installs on the picker, so they
                // persist across clicks.
                layerHolder.scaleButton.setOnClickListener(new View.OnClickListener() {
                    int selectedValue, scrollState = 0;

                    @Override
                    public final void onClick(View v) {
                        Rect rect = new Rect();

                        // Matches the picker's width to the option list it replaces. It uses the
                        // on-screen visible width when getGlobalVisibleRect finds any visible
                        // part, and otherwise the view's laid-out width.
                        if (layerHolder.optionsList.getGlobalVisibleRect(rect)) {
                            layerHolder.pickerContainer.getLayoutParams().width = rect.width();

                        } else {
                            layerHolder.pickerContainer.getLayoutParams().width = layerHolder.optionsList.getWidth();
                        }

                        layerHolder.optionsList.setVisibility(View.GONE);
                        layerHolder.optionNameText.setText("Slowmo");
                        // The picker is shared, so its range, formatter and both listeners are
                        // reset here, replacing those left by whichever option was opened before.
                        layerHolder.numberPicker.setMaxValue(20);
                        layerHolder.numberPicker.setMinValue(1);
                        layerHolder.numberPicker.setFormatter(new NumberPicker.Formatter() {
                            @Override
                            public final String format(int value) {
                                return String.valueOf(value) + "x";
                            }
                        });
                        // selectedValue is not set from the current scale here, so before any
                        // change it is 0 on first open, or the last chosen value on later opens.
                        // The nonzero check below stops an untouched first open from reporting 0.
                        layerHolder.numberPicker.setValue(projectManager.getCurrentLayer().getScale());
                        layerHolder.pickerContainer.setVisibility(View.VISIBLE);
                        layerHolder.numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                // A change is reported at once only while the picker is idle
                                // (scroll state 0), such as after an arrow tap. During a drag or
                                // fling the value is only recorded, and it is reported when
                                // scrolling settles.
                                selectedValue = newVal;
                                if (scrollState == 0 && actionListener != null) {
                                    actionListener.onScaleChanged(selectedValue);
                                }
                            }
                        });

                        layerHolder.numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                            @Override
                            public final void onScrollStateChange(NumberPicker view, int newState) {
                                scrollState = newState;
                                // Reaching idle reports the last recorded value, so a fling
                                // through 3, 4 and 5 ends in one call with 5.
                                if (newState == SCROLL_STATE_IDLE && actionListener != null && selectedValue != 0) {
                                    actionListener.onScaleChanged(selectedValue);
                                }
                            }
                        });
                    }
                });

                layerHolder.opacityButton.setOnClickListener(new View.OnClickListener() {
                    int selectedValue, scrollState = 0;

                    @Override
                    public final void onClick(View v) {
                        Rect rect = new Rect();
                        if (layerHolder.optionsList.getGlobalVisibleRect(rect)) {
                            layerHolder.pickerContainer.getLayoutParams().width = rect.width();
                        } else {
                            layerHolder.pickerContainer.getLayoutParams().width = layerHolder.optionsList.getWidth();
                        }
                        layerHolder.optionsList.setVisibility(View.GONE);
                        layerHolder.optionNameText.setText("Opacity");
                        layerHolder.numberPicker.setMaxValue(100);
                        layerHolder.numberPicker.setMinValue(0);
                        layerHolder.numberPicker.setFormatter(new NumberPicker.Formatter() {
                            @Override
                            public final String format(int value) {
                                return String.valueOf(value) + "%";
                            }
                        });
                        // Opacity is held as a fraction and shown as a whole percent, truncated:
                        // 0.5 becomes 50 and 0.999 becomes 99. Changes go back as value / 100f, so
                        // 50 returns 0.5.
                        selectedValue = (int) (projectManager.getCurrentLayer().getOpacity() * 100);
                        layerHolder.numberPicker.setValue(selectedValue);
                        layerHolder.pickerContainer.setVisibility(View.VISIBLE);
                        layerHolder.numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                selectedValue = newVal;
                                if (scrollState == 0 && actionListener != null) {
                                    actionListener.onOpacityChanged(selectedValue / 100f);
                                }
                            }
                        });

                        layerHolder.numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                            @Override
                            public final void onScrollStateChange(NumberPicker view, int newState) {
                                scrollState = newState;
                                // selectedValue was seeded from the current opacity, so a scroll
                                // that ends without a change reports the unchanged value,
                                // including a real 0.
                                if (newState == SCROLL_STATE_IDLE && actionListener != null) {
                                    actionListener.onOpacityChanged(selectedValue / 100f);
                                }
                            }
                        });
                    }
                });

                layerHolder.durationButton.setOnClickListener(new View.OnClickListener() {
                    int selectedValue, scrollState = 0;

                    @Override
                    public final void onClick(View v) {
                        Rect rect = new Rect();
                        if (layerHolder.optionsList.getGlobalVisibleRect(rect)) {
                            layerHolder.pickerContainer.getLayoutParams().width = rect.width();
                        } else {
                            layerHolder.pickerContainer.getLayoutParams().width = layerHolder.optionsList.getWidth();
                        }
                        layerHolder.optionsList.setVisibility(View.GONE);
                        layerHolder.optionNameText.setText("Duration");
                        layerHolder.numberPicker.setMaxValue(200);
                        layerHolder.numberPicker.setMinValue(0);
                        // Clears any suffix formatter that an earlier slow motion or opacity
                        // session left, so duration shows plain numbers.
                        layerHolder.numberPicker.setFormatter(null);
                        // Because selectedValue is seeded, settling without a change reports the
                        // current duration again.
                        selectedValue = projectManager.getCurrentLayer().getDuration();
                        layerHolder.numberPicker.setValue(selectedValue);
                        layerHolder.pickerContainer.setVisibility(View.VISIBLE);
                        layerHolder.numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                selectedValue = newVal;
                                if (scrollState == 0 && actionListener != null) {
                                    actionListener.onDurationChanged(selectedValue);
                                }
                            }
                        });

                        layerHolder.numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                            @Override
                            public final void onScrollStateChange(NumberPicker view, int newState) {
                                scrollState = newState;
                                if (newState == SCROLL_STATE_IDLE && actionListener != null) {
                                    actionListener.onDurationChanged(selectedValue);
                                }
                            }
                        });
                    }
                });

                // The box starts from the current layer's auto-reverse flag. Toggling it reports
                // the new state directly, with no picker involved.
                layerHolder.autoReverseCheckBox.setChecked(projectManager.getCurrentLayer().isAutoReverse());
                layerHolder.autoReverseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (actionListener != null) {
                            actionListener.onAutoReverseChanged(isChecked);
                        }
                    }
                });

                layerHolder.startButton.setOnClickListener(new View.OnClickListener() {
                    int selectedValue, scrollState = 0;

                    @Override
                    public final void onClick(View v) {
                        Rect rect = new Rect();
                        if (layerHolder.optionsList.getGlobalVisibleRect(rect)) {
                            layerHolder.pickerContainer.getLayoutParams().width = rect.width();
                        } else {
                            layerHolder.pickerContainer.getLayoutParams().width = layerHolder.optionsList.getWidth();
                        }
                        layerHolder.optionsList.setVisibility(View.GONE);
                        layerHolder.optionNameText.setText("Start");
                        layerHolder.numberPicker.setMaxValue(200);
                        layerHolder.numberPicker.setMinValue(0);
                        // Start uses plain numbers and the same 0 to 200 range as duration.
                        layerHolder.numberPicker.setFormatter(null);
                        selectedValue = projectManager.getCurrentLayer().getStart();
                        layerHolder.numberPicker.setValue(selectedValue);
                        layerHolder.pickerContainer.setVisibility(View.VISIBLE);
                        layerHolder.numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                selectedValue = newVal;
                                if (scrollState == 0 && actionListener != null) {
                                    actionListener.onStartChanged(selectedValue);
                                }
                            }
                        });

                        layerHolder.numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                            @Override
                            public final void onScrollStateChange(NumberPicker view, int newState) {
                                scrollState = newState;
                                if (newState == SCROLL_STATE_IDLE && actionListener != null) {
                                    actionListener.onStartChanged(selectedValue);
                                }
                            }
                        });
                    }
                });

                layerHolder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onCopyClick();
                        }
                    }
                });

                layerHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Counts the project's layers, not this adapter's items. With 2 or fewer a
                        // toast refuses the delete; with 3 layers the delete is allowed and leaves
                        // 2.
                        if (projectManager.project.getLayers().size() <= 2) {
                            Toast.makeText(adapterContext, R.string.can_not_delete_layer, Toast.LENGTH_LONG).show();
                        } else if (actionListener != null) {
                            actionListener.onDeleteClick();
                        }
                    }
                });

                // Returns the row from the picker to the option list. The picker keeps its last
                // configuration and listeners until another option is opened.
                layerHolder.backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        layerHolder.pickerContainer.setVisibility(View.GONE);
                        layerHolder.optionsList.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                layerHolder.optionsLayer.setVisibility(View.GONE);
            }
        } else {
            layerHolder.toolsButton.setSelected(false);
            layerHolder.optionsLayer.setVisibility(View.GONE);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        return new LayerViewHolder(LayoutInflater.from(adapterContext).inflate(R.layout.layer_list_item, parent, false));
    }

    public LayerListAdapter(Context context) {
        super(context);
        adapterContext = context;
        // The singleton is fetched once and reused by every bound row and option listener.
        projectManager = ProjectManager.getInstance();
    }

    /**
     * Inserts into the backing list only; no adapter notification is sent here.
     */
    public final void insertItem(int position, ItemState state) {
        items.add(position, state);
    }

    /**
     * Swaps the two entries rather than shifting the ones between them: moving 0 to 2 in A, B, C
     * gives C, B, A. No adapter notification is sent here.
     */
    public final void moveItem(int fromPosition, int toPosition) {
        Collections.swap(items, fromPosition, toPosition);
    }
}
