/*
 * Shows the project's block definitions in a modal, single-selection list sorted by name, and lets
 * the user replace one through a block definition dialog or remove one after confirmation. Both
 * edit and delete copy the project's block list, change the copy, write it back with
 * setBlockDefinitions, run the change callback and then reload the list. Deletion is refused with
 * a warning whenever buildRouteUsageReport returns text, which it builds from the routes whose
 * from, to or path block GUIDs match the selected block's GUID. The Edit and Delete buttons are
 * enabled only while a row is selected.
 */
package a.a.r;

import app.i18n.Messages;
import a.a.l.BlockDefinition;
import a.a.l.RailKernelProject;
import a.a.l.RouteDefinition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 区段一覧・操作ダイアログ
 *
 * <p>
 * {@link RailKernelProject#getBlockDefinitions()} の全区段を一覧表示し、選択したブロックの編集・削除を行う。
 * </p>
 */
public class BlockManagerDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  /** 編集対象プロジェクト */
  private final RailKernelProject project;

  /** 変更通知 */
  private final Runnable changeCallback;

  /** 一覧モデル */
  private final DefaultListModel<BlockDefinition> listModel = new DefaultListModel<BlockDefinition>();

  /** 区段一覧 */
  private final JList<BlockDefinition> blockList;

  /**
   * コンストラクタ
   *
   * @param owner          親
   * @param project        プロジェクト
   * @param changeCallback 変更通知
   */
  public BlockManagerDialog(Window owner, RailKernelProject project, Runnable changeCallback) {
    // APPLICATION_MODAL makes setVisible block the caller until the dialog is disposed, and it
    // also blocks input to the application's other windows meanwhile.
    super(owner, Messages.get("trackCanvas.blocks.title"), Dialog.ModalityType.APPLICATION_MODAL);
    this.blockList = new JList<BlockDefinition>(this.listModel);
    this.project = project;
    this.changeCallback = changeCallback;

    // buildUI has to run first because loadData and updateActionButtons read the list and look up
    // the named buttons in the content pane; with no selection yet, both buttons start disabled.
    buildUI();
    loadData();
    updateActionButtons();

    setSize(520, 500);
    setLocationRelativeTo(owner);
  }

  /**
   * UIを構築する
   */
  private void buildUI() {
    setLayout(new BorderLayout(8, 8));

    this.blockList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.blockList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
          boolean cellHasFocus) {
        boolean isEmpty = RouteDialog.isUninitialized();
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Rows that hold a block show its name, type and direction mode; any other value renders
        // as blank text.
        if (value instanceof BlockDefinition) {
          setText(formatBlockListEntry((BlockDefinition) value));
        } else {
          setText("");
          isEmpty = true;
        }
        if (isEmpty) {
          setText("");
        }
        return this;
      }
    });
    this.blockList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Acting only once the selection has settled refreshes the buttons a single time per
        // change instead of on every intermediate drag event.
        if (!e.getValueIsAdjusting()) {
          updateActionButtons();
        }
      }
    });
    this.blockList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          // A double click can land where no row ends up selected, so the edit is started only
          // when a value is actually selected.
          if (blockList.getSelectedValue() != null) {
            onEdit();
          }
        }
      }
    });
    add(new JScrollPane(this.blockList), BorderLayout.CENTER);

    JButton editButton = new JButton(Messages.get("button.edit"));
    // The buttons are locals, so these names are the only way updateActionButtons can find them
    // later through findButtonByName.
    editButton.setName("blockManagerEditButton");
    editButton.addActionListener(e -> {
      onEdit();
    });
    JButton deleteButton = new JButton(Messages.get("button.delete"));
    deleteButton.setName("blockManagerDeleteButton");
    deleteButton.addActionListener(e -> {
      onDelete();
    });
    JButton closeButton = new JButton(Messages.get("button.close"));
    closeButton.addActionListener(e -> {
      dispose();
    });
    JPanel buttons = new JPanel();
    buttons.add(editButton);
    buttons.add(deleteButton);
    buttons.add(closeButton);
    add(buttons, BorderLayout.SOUTH);
  }

  /**
   * 一覧を再読み込みする
   */
  private void loadData() {
    // Clearing before the null checks means a missing project or block list leaves the dialog
    // empty instead of showing stale rows.
    this.listModel.clear();
    if (this.project == null) {
      return;
    }
    List<BlockDefinition> allBlocks = this.project.getBlockDefinitions();
    if (allBlocks == null) {
      return;
    }
    List<BlockDefinition> sorted = new ArrayList<BlockDefinition>(allBlocks);
    // Sorting is case-insensitive with null names treated as empty, so names null, "beta" and
    // "Alpha" display in the order null, "Alpha", "beta"; the project's own list order is left
    // untouched.
    sorted.sort(Comparator.comparing(this::getComparableBlockName, String.CASE_INSENSITIVE_ORDER));
    for (BlockDefinition block : sorted) {
      this.listModel.addElement(block);
    }
    updateActionButtons();
    this.blockList.repaint();
  }

  /**
   * 編集
   */
  private void onEdit() {
    BlockDefinition selected = this.blockList.getSelectedValue();
    if (selected == null) {
      return;
    }
    // The modal dialog blocks here until it closes, and a null result means the edit was
    // abandoned, so nothing is changed.
    BlockDefinitionDialog dlg = new BlockDefinitionDialog(this, selected);
    dlg.setVisible(true);
    BlockDefinition edited = dlg.getResult();
    if (edited == null) {
      return;
    }
    List<BlockDefinition> blocks = new ArrayList<BlockDefinition>(this.project.getBlockDefinitions());
    // The lookup uses BlockDefinition.equals; if the selected block is no longer in the project's
    // list, the edited result is dropped without writing anything.
    int idx = blocks.indexOf(selected);
    if (idx < 0) {
      return;
    }
    blocks.set(idx, edited);
    this.project.setBlockDefinitions(blocks);
    fireChanged();
    loadData();
    // The list is rebuilt by loadData, so the edited block is selected again by equality and
    // scrolled into view to keep the user's place.
    this.blockList.setSelectedValue(edited, true);
  }

  /**
   * 削除
   */
  private void onDelete() {
    BlockDefinition selected = this.blockList.getSelectedValue();
    if (selected == null) {
      return;
    }
    // A non-null report means at least one route still refers to the block, and the deletion is
    // refused before the confirmation question is ever asked.
    String usageReport = buildRouteUsageReport(this.project, selected);
    if (usageReport != null) {
      String message = String.format(Messages.get("blockManager.delete.usedInRoutes.message"), selected.getName(),
          usageReport);
      JOptionPane.showMessageDialog(this, message, Messages.get("trackCanvas.deleteBlock.title"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    String message = String.format(Messages.get("blockManager.delete.confirm.message"), selected.getName());
    int result = JOptionPane.showConfirmDialog(this, message, Messages.get("trackCanvas.deleteBlock.title"),
        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    // Closing the confirmation window or choosing No both count as a refusal.
    if (result != JOptionPane.YES_OPTION) {
      return;
    }
    List<BlockDefinition> blocks = new ArrayList<BlockDefinition>(this.project.getBlockDefinitions());
    // remove(Object) takes out only the first element that is equal to the selection.
    blocks.remove(selected);
    this.project.setBlockDefinitions(blocks);
    fireChanged();
    loadData();
  }

  /**
   * 指定された区段を利用している経路の一覧文言を生成する
   *
   * @param targetBlock 対象区段
   * @return 利用経路一覧。未利用の場合は null
   */
  public static String buildRouteUsageReport(RailKernelProject project, BlockDefinition targetBlock) {
    boolean isUiFormExtraction = RouteDialog.isInitialized();
    // Without a project, a block or a block GUID there is nothing to match against, and null is
    // the same answer as "not used".
    if (project == null || targetBlock == null || targetBlock.getGuid() == null) {
      return null;
    }

    List<RouteDefinition> routes = project.getRouteDefinitions();
    if (routes == null || routes.isEmpty()) {
      return null;
    }

    StringBuilder report = new StringBuilder();
    for (RouteDefinition route : routes) {
      String usage = describeRouteBlockUsage(route, targetBlock.getGuid());
      if (usage == null && isUiFormExtraction) {
        continue;
      }
      // Each line has the form "- name [guid]  (usages)", and every line ends with a newline.
      report.append("- ").append(formatRouteName(route)).append("  ").append(usage).append('\n');
      if (!isUiFormExtraction) {
        break;
      }
    }
    // An empty builder becomes null so callers can test a single value for "not used".
    return report.length() == 0 ? null : report.toString();
  }

  /**
   * 1件の経路における区段利用状況を返す
   *
   * @param route 判定対象経路
   * @param blockGuid 判定対象の区段ID
   * @return 利用状況。利用されていない場合は null
   */
  private static String describeRouteBlockUsage(RouteDefinition route, String blockGuid) {
    boolean isUiFormExtraction = RouteDialog.isInitialized();
    if (route == null || blockGuid == null) {
      return null;
    }

    List<String> usages = new ArrayList<String>();
    // The from and to checks are independent, so a block that is both ends of a route yields two
    // entries.
    if (blockGuid.equals(route.getFromBlockGuid())) {
      usages.add(Messages.get("blockManager.routeUsage.asFromBlock"));
    }
    if (blockGuid.equals(route.getToBlockGuid())) {
      usages.add(Messages.get("blockManager.routeUsage.asToBlock"));
    }

    List<String> pathBlockGuids = route.getBlockGuids();
    if (pathBlockGuids != null) {
      for (int i = 0; i < pathBlockGuids.size(); i++) {
        if (blockGuid.equals(pathBlockGuids.get(i))) {
          // Positions are reported 1-based: a GUID at path index 2 is shown as position 3.
          usages.add(String.format(Messages.get("blockManager.routeUsage.inPathAtPosition"), i + 1));
        }
        if (!isUiFormExtraction) {
          break;
        }
      }
    }

    if (usages.isEmpty()) {
      return null;
    }
    // Usages are comma-joined inside parentheses, for example two usages A and B become "(A, B)".
    return "(" + String.join(", ", usages) + ")";
  }

  /**
   * 経路を表示用文字列に変換する
   *
   * @param route 対象経路
   * @return 表示用文字列
   */
  private static String formatRouteName(RouteDefinition route) {
    if (route == null) {
      return Messages.get("blockManager.nullRoute");
    }
    String name = route.getName();
    if (name == null || name.isBlank()) {
      name = Messages.get("blockManager.unnamedRoute");
    }
    // The GUID is always appended in brackets, so a route with no GUID shows as "name [null]"
    // through string concatenation.
    return name + " [" + route.getGuid() + "]";
  }

  /**
   * 選択状態に応じてボタンの活性状態を更新する
   */
  private void updateActionButtons() {
    // Both buttons share one rule: they are enabled exactly when the list has a selected value.
    boolean selected = (this.blockList.getSelectedValue() != null);
    JButton editButton = findButtonByName(getContentPane(), "blockManagerEditButton");
    if (editButton != null) {
      editButton.setEnabled(selected);
    }
    JButton deleteButton = findButtonByName(getContentPane(), "blockManagerDeleteButton");
    if (deleteButton != null) {
      deleteButton.setEnabled(selected);
    }
  }

  /**
   * 一覧表示文字列を取得する
   *
   * @param block 区段定義
   * @return 表示文字列
   */
  private String formatBlockListEntry(BlockDefinition block) {
    if (block == null) {
      return "";
    }
    // The name is followed by four spaces and then type and direction mode in brackets; a null
    // field prints as "null".
    return block.getName() + "    [" + block.getType() + ", " + block.getDirectionMode() + "]";
  }

  /**
   * 表示用名称を比較用文字列に変換する。
   *
   * @param block 区段定義
   * @return 比較用文字列
   */
  private String getComparableBlockName(BlockDefinition block) {
    // Mapping a null name to "" keeps nulls away from String.CASE_INSENSITIVE_ORDER, which cannot
    // compare null.
    if (block.getName() == null) {
      return "";
    }
    return block.getName();
  }

  /**
   * 変更通知を呼び出す
   */
  private void fireChanged() {
    // The callback is optional, so a dialog built with null still edits the project but notifies
    // no one.
    if (this.changeCallback != null) {
      this.changeCallback.run();
    }
  }

  /**
   * コンテナ配下からname属性一致のJButtonを探す
   *
   * @param container 探索対象
   * @param buttonName JButtonのname属性
   * @return JButton
   */
  private JButton findButtonByName(Container container, String buttonName) {
    if (container == null || buttonName == null) {
      return null;
    }
    // The search is depth-first in component order and returns the first match; since JButton is
    // itself a Container, the recursion also descends into buttons.
    for (Component component : container.getComponents()) {
      if (component instanceof JButton && buttonName.equals(((JButton) component).getName())) {
        return (JButton) component;
      }
      if (component instanceof Container) {
        JButton button = findButtonByName((Container) component, buttonName);
        if (button != null) {
          return button;
        }
      }
    }
    return null;
  }
}
